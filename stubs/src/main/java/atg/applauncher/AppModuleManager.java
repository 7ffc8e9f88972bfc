/*
 * Stand-in for the ATG platform class atg.applauncher.AppModuleManager.
 */
package atg.applauncher;

import java.io.File;

/**
 * Finds the files of modules.
 */

public abstract class AppModuleManager {

  /**
   * Returns the file of the path in the module, or null where there is none.
   */
  public abstract File getResourceFile(String pModuleName, String pPath);
}
