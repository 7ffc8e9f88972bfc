/*
 * Stand-in for the ATG platform class atg.applauncher.AppUtils.
 */
package atg.applauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Module helpers.
 */

public class AppUtils {

  /**
   * Returns the config path of the modules of a Dynamo install at the root,
   * in the given config layers.
   */
  public static String getConfigPath(String pModules, String pRoot, String pLayers) {
    return getConfigPath(new MultiInstallLocalAppModuleManager(pRoot, new File(pRoot), pModules),
                         getModuleNames(pModules), pLayers, false);
  }

  /**
   * Returns the config path of the modules: the directories config, then
   * config-LAYER for each layer, then liveconfig if asked, of each module,
   * where they exist.
   */
  public static String getConfigPath(AppModuleManager pManager, List<String> pModuleNames,
                                     String pLayers, boolean pLiveconfig) {
    List<String> dirs = new ArrayList<String>();
    dirs.add("config");
    if (pLayers != null) {
      for (String layer : getModuleNames(pLayers))
        dirs.add("config-" + layer);
    }
    if (pLiveconfig)
      dirs.add("liveconfig");
    StringBuilder path = new StringBuilder();
    for (String module : pModuleNames) {
      for (String dir : dirs) {
        File file = pManager.getResourceFile(module, dir);
        if (file != null)
          path.append(path.length() == 0 ? "" : File.pathSeparator).append(file.getPath());
      }
    }
    return path.toString();
  }

  /**
   * Splits a list of names separated by commas, spaces or the path separator.
   */
  public static List<String> getModuleNames(String pModules) {
    List<String> names = new ArrayList<String>();
    StringTokenizer tok = new StringTokenizer(pModules, ", \t" + File.pathSeparator);
    while (tok.hasMoreTokens())
      names.add(tok.nextToken());
    return names;
  }
}
