/*
 * Stand-in for the ATG platform class atg.core.util.Debug.
 */
package atg.core.util;

/**
 * Debug output by level: a message is printed when its level is at most the
 * system property atg.core.util.Debug.level (0 by default).
 */

public class Debug {

  /** Prints the message of the source if its level is enabled */
  public static void say(String pMessage, int pLevel, String pSource) {
    if (pLevel <= Integer.getInteger("atg.core.util.Debug.level", 0))
      System.out.println(pSource + ": " + pMessage);
  }
}
