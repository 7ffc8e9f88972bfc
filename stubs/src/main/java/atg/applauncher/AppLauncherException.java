/*
 * Stand-in for the ATG platform class atg.applauncher.AppLauncherException.
 */
package atg.applauncher;

/**
 * Thrown when the modules of an application cannot be loaded.
 */

public class AppLauncherException extends Exception {
  public AppLauncherException(String pMessage)
    { super(pMessage); }
}
