package atg.nucleus.servlet;

import atg.applauncher.AppModuleManager;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Finds the resources of the modules that a big EAR holds in its bootstrap
 * web application: module A.B lives at /WEB-INF/ATG-INF/A/B/ there.
 */

public class NucleusServletAppModuleManager extends AppModuleManager {

  ServletContext mServletContext;

  /**
   * Creates a manager over the modules of the given bootstrap web
   * application.
   */
  public NucleusServletAppModuleManager(ServletContext pServletContext)
    { mServletContext = pServletContext; }

  /**
   * Returns the file of the path in the module, or null where there is none.
   */
  public File getResourceFile(String pModuleName, String pPath) {
    String path = mServletContext.getRealPath("/WEB-INF/ATG-INF/" +
      pModuleName.replace('.', '/') + "/" + pPath);
    if (path == null)
      return null;
    File file = new File(path);
    return file.exists() ? file : null;
  }
}
