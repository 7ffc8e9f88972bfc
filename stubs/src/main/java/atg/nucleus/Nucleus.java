/*
 * Stand-in for the ATG platform class atg.nucleus.Nucleus, written for this
 * project from its callers: a small component container over a config path.
 */
package atg.nucleus;

import atg.nucleus.registry.NucleusRegistry;
import atg.servlet.ServletUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resolves a component name such as /a/b/C from the files a/b/C.properties
 * of its config path, later entries overriding earlier ones: the property
 * $class names the class, created once, and the other properties are set
 * through its setters. A spawned Nucleus looks in its own config path, then
 * in its parent.
 */

public class Nucleus {

  static Nucleus sGlobalNucleus;
  static Throwable sLicenseFailureException;
  static final NucleusRegistry sNucleusRegistry = new NucleusRegistry();

  String[] mConfigPath;
  Nucleus mParent;
  ClassLoader mClassLoader;
  Map<String, Object> mComponents = new HashMap<String, Object>();
  ServletContext mServletContext;

  /**
   * Creates a Nucleus over the config path, whose classes come from the
   * class loader.
   */
  public Nucleus(String pConfigPath, Nucleus pParent, ClassLoader pClassLoader) {
    mConfigPath = ConfigurationFileSystems.parseConfigPath(pConfigPath);
    mParent = pParent;
    mClassLoader = pClassLoader;
  }

  /**
   * Returns the global (system) Nucleus, or null if none runs.
   */
  public static Nucleus getGlobalNucleus()
    { return sGlobalNucleus; }

  /**
   * Returns why a licence-checked start was refused, or null.
   */
  public static Throwable getLicenseFailureException()
    { return sLicenseFailureException; }

  /**
   * Starts the global Nucleus on the config path.
   */
  public static Nucleus startNucleus(String pConfigPath) {
    sGlobalNucleus = new Nucleus(pConfigPath, null,
      Thread.currentThread().getContextClassLoader());
    return sGlobalNucleus;
  }

  /**
   * Starts the global Nucleus once its licence is checked. The stand-in holds
   * no licence, so the check always fails: the failure is recorded and
   * nothing is started.
   */
  public static Nucleus startNucleusCheckLicense(String[] pArgs) {
    sLicenseFailureException =
      new Exception("No valid ATG licence was found: Nucleus is not started.");
    return null;
  }

  /**
   * Returns the registry of the web applications holding a Nucleus.
   */
  public static NucleusRegistry getNucleusRegistry()
    { return sNucleusRegistry; }

  /**
   * Binds this Nucleus to the servlet context of the configuration; it logs
   * there.
   */
  public void init(ServletConfig pConfig)
    { mServletContext = pConfig.getServletContext(); }

  int mReferenceCount;

  /** Sets how many web applications use this Nucleus */
  public void setReferenceCount(int pReferenceCount)
    { mReferenceCount = pReferenceCount; }

  /** Returns how many web applications use this Nucleus */
  public int getReferenceCount()
    { return mReferenceCount; }

  /**
   * Returns the named component, creating it on first use, or null if no
   * config path entry defines it.
   */
  public synchronized Object resolveName(String pName) {
    if ("/".equals(pName))
      return this;
    Object component = mComponents.get(pName);
    if (component != null)
      return component;

    Properties properties = null;
    for (String dir : mConfigPath) {
      File file = new File(dir, pName + ".properties");
      if (file.isFile()) {
        if (properties == null)
          properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
          properties.load(in);
        }
        catch (IOException exc) {
          logError("Cannot read " + file + ": " + exc);
        }
      }
    }
    if (properties == null)
      return (mParent == null) ? null : mParent.resolveName(pName);

    try {
      // This stub sets only String and boolean properties, through ServletUtil.setBeanProperty,
      // and fails the component on any other type. ATG's Nucleus also converts numeric values and
      // resolves values that name other components.
      component = Class.forName(properties.getProperty("$class"), true, mClassLoader).newInstance();
      for (String name : properties.stringPropertyNames()) {
        if (!name.equals("$class"))
          ServletUtil.setBeanProperty(component, name, properties.getProperty(name));
      }
    }
    catch (Exception exc) {
      logError("Cannot create the component " + pName + ": " + exc);
      return null;
    }
    mComponents.put(pName, component);
    return component;
  }

  /**
   * The component browser: writes a page showing the component named by the
   * request's path info and the values of its properties.
   */
  public void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws IOException
  {
    String name = (pRequest.getPathInfo() == null) ? "/" : pRequest.getPathInfo();
    Object component = resolveName(name);
    if (component == null) {
      pResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No component " + name);
      return;
    }
    pResponse.setContentType("text/html");
    PrintWriter out = pResponse.getWriter();
    out.println("<html><head><title>" + name + "</title></head><body>");
    out.println("<h1>" + name + "</h1>");
    out.println("<p>class " + component.getClass().getName() + "</p><table>");
    try {
      for (PropertyDescriptor property :
             Introspector.getBeanInfo(component.getClass(), Object.class).getPropertyDescriptors()) {
        if (property.getReadMethod() == null)
          continue;
        Object value;
        try {
          value = property.getReadMethod().invoke(component);
        }
        catch (Exception exc) {
          value = exc.getCause();
        }
        out.println("<tr><td>" + property.getName() + "</td><td>" +
          String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</td></tr>");
      }
    }
    catch (IntrospectionException exc) {
      out.println("<tr><td>" + exc + "</td></tr>");
    }
    out.println("</table></body></html>");
  }

  /**
   * Creates a Nucleus over the config path whose names not found there are
   * resolved in this one.
   */
  public Nucleus spawnNucleus(ClassLoader pClassLoader, String pConfigPath, String pDirectory)
    { return new Nucleus(pConfigPath, this, pClassLoader); }

  /** Logs an information message */
  public void logInfo(String pMessage)
    { log("**** info\tNucleus\t" + pMessage); }

  /** Logs an error message */
  public void logError(String pMessage)
    { log("**** Error\tNucleus\t" + pMessage); }

  void log(String pMessage) {
    if (mServletContext != null)
      mServletContext.log(pMessage);
    else
      System.out.println(pMessage);
  }

  /**
   * Stops this Nucleus: its components are dropped, and it is no longer the
   * global one.
   */
  public synchronized void stopService() throws ServiceException {
    mComponents.clear();
    if (sGlobalNucleus == this)
      sGlobalNucleus = null;
  }
}
