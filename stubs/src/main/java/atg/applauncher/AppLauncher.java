/*
 * Stand-in for the ATG platform class atg.applauncher.AppLauncher, written for
 * this project from its callers: loads modules from their manifests.
 */
package atg.applauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

/**
 * The modules of an application, each read from META-INF/MANIFEST.MF in the
 * module.
 */

public class AppLauncher {

  static AppLauncher sSystemAppLauncher;

  AppModuleManager mAppModuleManager;
  List<AppModuleInterface> mModules = new ArrayList<AppModuleInterface>();

  /**
   * Loads the modules of the list through the manager.
   *
   * @exception AppLauncherException if a module or its manifest is missing
   */
  public static AppLauncher getLauncher(AppModuleManager pManager, String pModules)
    throws AppLauncherException
  {
    AppLauncher launcher = new AppLauncher();
    launcher.mAppModuleManager = pManager;
    for (String name : AppUtils.getModuleNames(pModules)) {
      File manifestFile = pManager.getResourceFile(name, "META-INF/MANIFEST.MF");
      if (manifestFile == null)
        throw new AppLauncherException("The module " + name + " was not found");
      try (InputStream in = new FileInputStream(manifestFile)) {
        launcher.mModules.add(new Module(name, new Manifest(in)));
      }
      catch (IOException exc) {
        throw new AppLauncherException("Cannot read the manifest of the module " + name + ": " + exc);
      }
    }
    return launcher;
  }

  /** Returns the modules, in the order of the list */
  public List<AppModuleInterface> getModules()
    { return mModules; }

  /** Returns the manager that finds the modules' files */
  public AppModuleManager getAppModuleManager()
    { return mAppModuleManager; }

  /** Sets the launcher of the system Nucleus */
  public static void setSystemAppLauncher(AppLauncher pLauncher)
    { sSystemAppLauncher = pLauncher; }

  static class Module implements AppModuleInterface {
    String mName;
    Manifest mManifest;

    Module(String pName, Manifest pManifest) {
      mName = pName;
      mManifest = pManifest;
    }

    public String getName()
      { return mName; }

    public List<String> getListAttribute(String pName) {
      String value = mManifest.getMainAttributes().getValue(pName);
      return (value == null) ? null : Arrays.asList(value.trim().split("\\s+"));
    }
  }
}
