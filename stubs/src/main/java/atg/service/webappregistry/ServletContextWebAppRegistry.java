/*
 * Stand-in for the ATG platform class
 * atg.service.webappregistry.ServletContextWebAppRegistry.
 */
package atg.service.webappregistry;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * The web applications that run NucleusServlet.
 */

public class ServletContextWebAppRegistry {

  static final Set<ServletContext> sServletContexts = new LinkedHashSet<ServletContext>();

  /** Adds a web application */
  public static synchronized void register(ServletContext pServletContext)
    { sServletContexts.add(pServletContext); }

  /** Removes a web application */
  public static synchronized void unregister(ServletContext pServletContext)
    { sServletContexts.remove(pServletContext); }
}
