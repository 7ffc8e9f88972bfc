/*
 * Stand-in for the ATG platform class
 * atg.applauncher.dynamo.DynamoServerLauncher, written for this project from
 * its callers.
 */
package atg.applauncher.dynamo;

import atg.applauncher.AppLauncher;
import atg.applauncher.AppModuleInterface;
import atg.applauncher.AppUtils;
import atg.nucleus.Nucleus;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the Dynamo server's Nucleus.
 */

public class DynamoServerLauncher {

  /** The start of ServletContext.getServerInfo() on each application server */
  public static final String WEBLOGIC_SERVER_INFO = "WebLogic Server";
  public static final String WEBSPHERE_SERVER_INFO = "IBM WebSphere";
  public static final String APACHE_TOMCAT_SERVER_INFO = "Apache Tomcat";
  /** JBoss 4.2, compared in lower case */
  public static final String JBOSS42_WEB_CONTAINER_SERVER_INFO = "jbossweb/2.0";
  public static final String JBOSS5_WEB_CONTAINER_SERVER_INFO = "JBossWeb/2.1";
  public static final String JBOSS6_WEB_CONTAINER_SERVER_INFO = "JBoss Web/3.0";

  /**
   * Starts the global Nucleus. The arguments are the modules, the config
   * path, -prefix and the server's home directory.
   */
  public static void main(String[] pArgs)
    { Nucleus.startNucleus(pArgs[1]); }

  /**
   * Returns the config path of the launcher's modules.
   */
  public static String calculateConfigPath(AppLauncher pLauncher, boolean pLiveconfig,
                                           String pLayers, boolean pBigEar, String pServerInfo) {
    List<String> names = new ArrayList<String>();
    for (AppModuleInterface module : pLauncher.getModules())
      names.add(module.getName());
    return AppUtils.getConfigPath(pLauncher.getAppModuleManager(), names, pLayers, pLiveconfig);
  }

  /**
   * Returns the config directories that the modules add after their config
   * paths, from their manifests' ATG-Override-Config attributes.
   */
  public static List<String> getOverrideConfig(AppLauncher pLauncher) {
    List<String> overrides = new ArrayList<String>();
    for (AppModuleInterface module : pLauncher.getModules()) {
      List<String> values = module.getListAttribute("ATG-Override-Config");
      if (values != null)
        overrides.addAll(values);
    }
    return overrides;
  }
}
