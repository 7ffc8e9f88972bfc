/*
 * Stand-in for the ATG platform interface atg.applauncher.AppModuleInterface.
 */
package atg.applauncher;

import java.util.List;

/**
 * A module, described by its manifest.
 */

public interface AppModuleInterface {

  /** Returns the module's name, such as DafEar.Tomcat */
  public String getName();

  /**
   * Returns the space-separated values of the manifest's main attribute, or
   * null if it has none.
   */
  public List<String> getListAttribute(String pName);
}
