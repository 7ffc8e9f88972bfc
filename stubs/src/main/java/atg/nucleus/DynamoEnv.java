/*
 * Stand-in for the ATG platform class atg.nucleus.DynamoEnv, written for this
 * project from its callers: the Dynamo environment.
 */
package atg.nucleus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletConfig;

/**
 * The properties of the Dynamo environment: its own, then the system
 * properties.
 */

public class DynamoEnv {

  static final Properties sProperties = new Properties();
  static ServletConfig sServletConfig;
  static boolean sSetSystemProperties;
  static boolean sBigEar;
  static boolean sStandaloneMode;
  static String sBigEarBootstrapContextRoot;
  static File sDataDir;

  /**
   * Returns the property from the environment, else the system property.
   */
  public static String getProperty(String pName) {
    String value = sProperties.getProperty(pName);
    return (value != null) ? value : System.getProperty(pName);
  }

  /**
   * Sets the property in the environment, and as a system property too once
   * setSetSystemProperties(true) was called.
   */
  public static void setProperty(String pName, String pValue) {
    sProperties.setProperty(pName, pValue);
    if (sSetSystemProperties)
      System.setProperty(pName, pValue);
  }

  /** Sets up the environment for the servlet configuration */
  public static void init(ServletConfig pConfig)
    { setServletConfig(pConfig); }

  /**
   * Sets up the environment for the servlet configuration, loading the
   * properties of dynamo.env from the stream.
   */
  public static void init(ServletConfig pConfig, InputStream pDynamoEnv) {
    setServletConfig(pConfig);
    Properties properties = new Properties();
    try {
      properties.load(pDynamoEnv);
    }
    catch (IOException exc) {
      throw new IllegalStateException("Cannot read dynamo.env: " + exc, exc);
    }
    for (String name : properties.stringPropertyNames())
      setProperty(name, properties.getProperty(name));
  }

  /** Sets the servlet configuration of the web application starting Nucleus */
  public static void setServletConfig(ServletConfig pConfig)
    { sServletConfig = pConfig; }

  /** Makes setProperty set system properties too */
  public static void setSetSystemProperties(boolean pSetSystemProperties)
    { sSetSystemProperties = pSetSystemProperties; }

  /** Sets whether Nucleus runs in a big EAR */
  public static void setBigEar(boolean pBigEar)
    { sBigEar = pBigEar; }

  /** Returns whether Nucleus runs in a big EAR */
  public static boolean isBigEar()
    { return sBigEar; }

  /** Sets whether the big EAR stands alone, not using a Dynamo install */
  public static void setStandaloneMode(boolean pStandaloneMode)
    { sStandaloneMode = pStandaloneMode; }

  /** Sets the context root of the big EAR's bootstrap web application */
  public static void setBigEarBootstrapContextRoot(String pContextRoot)
    { sBigEarBootstrapContextRoot = pContextRoot; }

  /** Returns the server name, atg.dynamo.server.name */
  public static String getBigEarServerName()
    { return getProperty("atg.dynamo.server.name"); }

  /** Returns the data directory */
  public static File getDataDir()
    { return sDataDir; }

  /** Sets the data directory */
  public static void setDataDir(File pDataDir)
    { sDataDir = pDataDir; }

  /** Returns the file of the path in the data directory */
  public static File getDataDirHomeResourceFile(String pPath)
    { return new File(sDataDir, pPath); }

  /**
   * Returns the file of the path in the server's directory of the data
   * directory, or in the data directory where no server is named.
   */
  public static File getDataDirServerHomeResourceFile(String pPath) {
    String server = getBigEarServerName();
    return (server == null) ? getDataDirHomeResourceFile(pPath) :
      new File(sDataDir, "servers" + File.separator + server + File.separator + pPath);
  }

  /**
   * Returns a copy of the environment, with the system properties under it
   * if asked, which the caller may change.
   */
  public static Map<String, Object> getPropertiesSnapshot(boolean pWithSystemProperties) {
    Map<String, Object> snapshot = new HashMap<String, Object>();
    if (pWithSystemProperties) {
      for (String name : System.getProperties().stringPropertyNames())
        snapshot.put(name, System.getProperty(name));
    }
    for (String name : sProperties.stringPropertyNames())
      snapshot.put(name, sProperties.getProperty(name));
    return snapshot;
  }

  /** Returns the environment's own properties, one a line */
  public static String toReadableString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(sProperties).entrySet())
      sb.append("\n     ").append(entry.getKey()).append('=').append(entry.getValue());
    return sb.toString();
  }
}
