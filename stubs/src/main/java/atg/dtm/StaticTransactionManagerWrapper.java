/*
 * Stand-in for the ATG platform class atg.dtm.StaticTransactionManagerWrapper.
 */
package atg.dtm;

import javax.transaction.TransactionManager;

/**
 * Holds the transaction manager found for the application server.
 */

public class StaticTransactionManagerWrapper {

  static TransactionManager sTransactionManager;

  /** Returns the transaction manager, or null */
  public static TransactionManager getStaticTransactionManager()
    { return sTransactionManager; }

  /** Sets the transaction manager */
  public static void setStaticTransactionManager(TransactionManager pTransactionManager)
    { sTransactionManager = pTransactionManager; }
}
