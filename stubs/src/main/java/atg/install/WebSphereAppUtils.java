/*
 * Stand-in for the ATG platform class atg.install.WebSphereAppUtils. WebSphere
 * cannot be had here: this plain stand-in does nothing.
 */
package atg.install;

import javax.servlet.ServletConfig;

/**
 * WebSphere install helpers.
 */

public class WebSphereAppUtils {

  /** On WebSphere, writes its dynamo.env; nothing here */
  public static void createUpdateDynamoEnvironment(ServletConfig pConfig) {
  }
}
