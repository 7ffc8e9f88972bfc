/*
 * Stand-in for the ATG platform class
 * atg.applauncher.MultiInstallLocalAppModuleManager.
 */
package atg.applauncher;

import java.io.File;

/**
 * Finds the modules of a Dynamo install: module A.B lives at A/B under its
 * root.
 */

public class MultiInstallLocalAppModuleManager extends AppModuleManager {

  File mRoot;

  /**
   * Creates a manager over the modules of the install at the root.
   */
  public MultiInstallLocalAppModuleManager(String pRootName, File pRoot, String pModules)
    { mRoot = pRoot; }

  public File getResourceFile(String pModuleName, String pPath) {
    File file = new File(mRoot, pModuleName.replace('.', '/') + File.separator + pPath);
    return file.exists() ? file : null;
  }
}
