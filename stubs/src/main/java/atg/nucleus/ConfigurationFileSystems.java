/*
 * Stand-in for the ATG platform class atg.nucleus.ConfigurationFileSystems.
 */
package atg.nucleus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads config paths.
 */

public class ConfigurationFileSystems {

  /**
   * Splits a config path into its entries at the path separator.
   */
  public static String[] parseConfigPath(String pConfigPath) {
    List<String> entries = new ArrayList<String>();
    StringTokenizer tok = new StringTokenizer(pConfigPath, File.pathSeparator);
    while (tok.hasMoreTokens())
      entries.add(tok.nextToken());
    return entries.toArray(new String[entries.size()]);
  }

  /**
   * Returns true if the config path entry stands as it is (an absolute
   * directory), false if it is relative to the data directory.
   */
  public static boolean isFileSystemComponentPath(String pPath)
    { return new File(pPath).isAbsolute(); }
}
