/*
 * Stand-in for the ATG platform class atg.nucleus.logging.PrintStreamLogger.
 */
package atg.nucleus.logging;

import java.io.PrintStream;

/**
 * A log listener writing to a stream.
 */

public class PrintStreamLogger {

  PrintStream mPrintStream = System.out;

  /** Sets the stream the messages are written to */
  public void setPrintStream(PrintStream pPrintStream)
    { mPrintStream = pPrintStream; }
}
