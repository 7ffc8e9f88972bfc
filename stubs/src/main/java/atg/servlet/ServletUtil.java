/*
 * Stand-in for the ATG platform class atg.servlet.ServletUtil, written for
 * this project from its callers. The application servers that cannot be had
 * here (WebLogic, WebSphere, JBoss) get plain answers.
 */
package atg.servlet;

import atg.applauncher.AppLauncher;
import atg.core.exception.BadValueException;
import atg.core.util.ThreadLocalRegistries;
import atg.nucleus.DynamoEnv;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Request helpers.
 */

public class ServletUtil {

  /** The session attribute telling whether the session needs restoring */
  public static final String SESSION_NEEDS_RESTORE = "atg.servlet.sessionNeedsRestore";

  /** The request attribute holding the filter chain that PageFilter goes on with */
  public static final String PAGE_FILTER_CHAIN_ATTRIBUTE = "atg.filter.PageFilter.filterChain";

  /** The request attribute holding the Dynamo request */
  public static final String DYNAMO_REQUEST_ATTRIBUTE = "atg.servlet.request";

  static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest =
    ThreadLocalRegistries.REQUEST_REGISTRY.register(new ThreadLocal<DynamoHttpServletRequest>());
  static final ThreadLocal<DynamoHttpServletResponse> sCurrentResponse =
    ThreadLocalRegistries.REQUEST_REGISTRY.register(new ThreadLocal<DynamoHttpServletResponse>());
  static final ThreadLocal<DynamoHttpServletRequest> sSessionConfNumCacheRequest =
    ThreadLocalRegistries.REQUEST_REGISTRY.register(new ThreadLocal<DynamoHttpServletRequest>());

  static boolean sIsJBoss5;
  static boolean sIsJBoss6;

  /**
   * Sets the object's properties from the init parameters of the
   * configuration, but for those named in pSkipNames.
   *
   * @exception BadValueException if a value cannot be converted
   */
  public static void setInitProperties(Object pTarget, ServletConfig pConfig, String[] pSkipNames)
    throws BadValueException
  {
    for (Enumeration<String> e = pConfig.getInitParameterNames(); e.hasMoreElements();) {
      String name = e.nextElement();
      if (pSkipNames == null || !Arrays.asList(pSkipNames).contains(name))
        setBeanProperty(pTarget, name, pConfig.getInitParameter(name));
    }
  }

  /**
   * Sets the String or boolean property of the object through its setter,
   * if it has one.
   *
   * @exception BadValueException if the value cannot be converted
   */
  public static void setBeanProperty(Object pTarget, String pName, String pValue)
    throws BadValueException
  {
    String setterName = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    for (Method setter : pTarget.getClass().getMethods()) {
      if (!setter.getName().equals(setterName) || setter.getParameterTypes().length != 1)
        continue;
      Class<?> type = setter.getParameterTypes()[0];
      Object value = pValue;
      if (type == boolean.class || type == Boolean.class) {
        if (!"true".equalsIgnoreCase(pValue.trim()) && !"false".equalsIgnoreCase(pValue.trim()))
          throw new BadValueException("Bad value '" + pValue + "' for the boolean property " + pName);
        value = Boolean.valueOf(pValue.trim());
      }
      else if (type != String.class) {
        throw new BadValueException("Cannot convert '" + pValue + "' to " + type.getName() +
                                    " for the property " + pName);
      }
      try {
        setter.invoke(pTarget, value);
      }
      catch (Exception exc) {
        throw new BadValueException("Cannot set the property " + pName + ": " + exc);
      }
      return;
    }
  }

  /** Returns the request being served on this thread, or null */
  public static DynamoHttpServletRequest getCurrentRequest()
    { return sCurrentRequest.get(); }

  /** Sets the request being served on this thread */
  public static void setCurrentRequest(DynamoHttpServletRequest pRequest)
    { sCurrentRequest.set(pRequest); }

  /** Sets the response being served on this thread */
  public static void setCurrentResponse(DynamoHttpServletResponse pResponse)
    { sCurrentResponse.set(pResponse); }

  /** Reports that a finished request was left as this thread's current one */
  public static void reportLeakedCurrentRequest() {
    Logger.getLogger(ServletUtil.class.getName()).warning(
      "*** ServletUtil: a request was left as the current request of the thread " +
      Thread.currentThread().getName());
  }

  /** Sets the request whose session confirmation number is cached */
  public static void setSessionConfNumCacheRequest(DynamoHttpServletRequest pRequest)
    { sSessionConfNumCacheRequest.set(pRequest); }

  /** Returns the Dynamo request stored on the request, or null */
  public static DynamoHttpServletRequest getDynamoRequest(ServletRequest pRequest)
    { return (DynamoHttpServletRequest) pRequest.getAttribute(DYNAMO_REQUEST_ATTRIBUTE); }

  /** Returns the response of the Dynamo request stored on the request, or null */
  public static DynamoHttpServletResponse getDynamoResponse(ServletRequest pRequest,
                                                            ServletResponse pResponse) {
    DynamoHttpServletRequest request = getDynamoRequest(pRequest);
    return (request == null) ? null : request.getResponse();
  }

  /**
   * Runs the processors registered to run after the request; the stand-in
   * pipeline registers none.
   */
  public static void processPostRequestProcessors(DynamoHttpServletRequest pRequest,
                                                  DynamoHttpServletResponse pResponse) {
  }

  static boolean isAppServer(String pName)
    { return pName.equalsIgnoreCase(DynamoEnv.getProperty("atg.dynamo.appserver")); }

  /** Returns true on WebSphere, as atg.dynamo.appserver says */
  public static boolean isWebSphere()
    { return isAppServer("websphere"); }

  /** Returns true on WebLogic, as atg.dynamo.appserver says */
  public static boolean isWebLogic()
    { return isAppServer("weblogic"); }

  /** Returns true on the Dynamo J2EE server, as atg.dynamo.appserver says */
  public static boolean isDynamoJ2EEServer()
    { return isAppServer("dynamo"); }

  public static boolean isJBoss5()
    { return sIsJBoss5; }

  public static void setIsJBoss5(boolean pIsJBoss5)
    { sIsJBoss5 = pIsJBoss5; }

  public static boolean isJBoss6()
    { return sIsJBoss6; }

  public static void setIsJBoss6(boolean pIsJBoss6)
    { sIsJBoss6 = pIsJBoss6; }

  /** Looks the name up in the initial JNDI context */
  public static Object lookupInInitialContext(String pName) throws NamingException
    { return new InitialContext().lookup(pName); }

  /** Returns the JSP class path of a Tomcat-based (JBoss) web container */
  public static String getJBossJspClasspath(ServletContext pContext)
    { return (String) pContext.getAttribute("org.apache.catalina.jsp_classpath"); }

  public static String getJBoss5JspClasspath(ServletContext pContext)
    { return getJBossJspClasspath(pContext); }

  public static String getJBoss6JspClasspath(ServletContext pContext)
    { return getJBossJspClasspath(pContext); }

  /** Returns the class path of the JVM, for WebLogic */
  public static String getWeblogicJspClasspath()
    { return System.getProperty("java.class.path"); }

  /** Returns the class path of the JVM, for WebSphere */
  public static String getWebSphereJspClasspath()
    { return System.getProperty("java.class.path"); }

  /** On JBoss 5, gives the page compiler the modules' classes; nothing here */
  public static void setJBoss5PageCompileClasspath(ServletContext pContext, AppLauncher pLauncher) {
  }

  /** On JBoss 6, gives the page compiler the modules' classes; nothing here */
  public static void setJBoss6PageCompileClasspath(ServletContext pContext, AppLauncher pLauncher) {
  }
}
