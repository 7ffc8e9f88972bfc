package atg.nucleus.servlet;

import java.util.ResourceBundle;

/**
 * Gives the messages of NucleusServlet from the resource bundle
 * atg.nucleus.servlet.NucleusServletResources.
 */

public class NucleusServletResourceBundle {

  static final ResourceBundle sBundle =
    ResourceBundle.getBundle("atg.nucleus.servlet.NucleusServletResources");

  /**
   * Returns the message stored under the given key.
   */
  public static String getString(String pKey)
    { return sBundle.getString(pKey); }
}
