package atg.nucleus.servlet;

import atg.applauncher.AppLauncher;
import atg.applauncher.AppLauncherException;
import atg.applauncher.AppModuleInterface;
import atg.applauncher.AppModuleManager;
import atg.applauncher.AppUtils;
import atg.applauncher.MultiInstallLocalAppModuleManager;
import atg.applauncher.core.util.JarUtils;
import atg.applauncher.dynamo.DynamoServerLauncher;
import atg.applauncher.initializer.Initializer;
import atg.core.exception.BadValueException;
import atg.core.util.Debug;
import atg.core.util.StringUtils;
import atg.dtm.StaticTransactionManagerWrapper;
import atg.install.WebSphereAppUtils;
import atg.nucleus.ConfigurationFileSystems;
import atg.nucleus.DynamoEnv;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.nucleus.registry.NucleusRegistry;
import atg.service.webappregistry.ServletContextWebAppRegistry;
import atg.servlet.ServletUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.spi.ServiceRegistry;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NucleusServlet
  extends HttpServlet
{
  //----------------------------------------------------------------------------

  /** Class version string */
  public static String CLASS_VERSION =
  "$Id: //product/DAS/version/11.2/Java/atg/nucleus/servlet/NucleusServlet.java#4 $$Change: 1179550 $ uui";

  /**
   * Shared system Nucleus, also held by other servlet instances; its reference count is the number
   * of holders.
   */
  protected Nucleus mSystemNucleus;
  /**
   * Child Nucleus for this web app from initLocalNucleus; null when atg.webapp.modules is absent.
   */
  protected Nucleus mLocalNucleus;

  protected ServletContext mServletContext;

  public static final String DEFAULT_BOOTSTRAP_WAR_CONTEXT_NAME = "/dyn";
  public static final String BOOTSTRAP_WAR_CONTEXT_NAME_PARAM =
    "atg.dafear.bootstrapContextName";

  public static final String BIG_EAR_DYNAMO_ENV_PATH = "/WEB-INF/ATG-INF/dynamo.env";
  public static final String BIG_EAR_DATA_DIR_PATH = "/WEB-INF/ATG-INF/data";
  public static final String BIG_EAR_CONFIGROOT_PATH = "WEB-INF/ATG-INF/config";
  public static final String START_REQUEST_SERVLET_NAME = "atg.servlet.startRequestServletName";

  /** Guards the reference count of the system Nucleus */
  static Object NUCLEUS_INIT_LOCK = new Object();

  /**
   * Extra config dirs appended to the big-EAR config path. They are filled from
   * atg.dynamo.addconfigdirs and kept for the class's lifetime.
   */
  public static List<String> sAdditionalConfigDirs = new ArrayList<>();

  //-------------------------------------
  /**
    * Sets the path that Nucleus will be initialized with.
    */
  public void setConfigPath (String pConfigPath)
    { mConfigPath = pConfigPath; }

  /**
    * Accessor for protperty configPath
    */
  public String getConfigPath ()
    { return mConfigPath; }

  /**
   * Braced names are expanded by replaceVariables from DynamoEnv or context attributes.
   */
  protected String mConfigPath = "{atg.dynamo.configpath}";
  String mWebAppConfigPath = null;

  //-------------------------------------
  /**
    * Sets the path to where nucleus will look for it's files.
    */
  public void setDirectory (String pDir)
    { mDirectory = pDir; }

  /**
    * Accessor for property directory
    */
  public String getDirectory ()
    { return mDirectory; }

  protected String mDirectory = "{atg.dynamo.server.home}";

  //-------------------------------------
  /**
    * Sets the list of module names to load.
    */
  public void setModules (String pModules)
    { mModules = pModules; }

  /**
    * Accessor for property modules
    */
  public String getModules ()
    { return mModules; }

  protected String mModules = "{atg.dynamo.modules}";

  //-------------------------------------
  /**
    * Sets the path of the servlet in the servlet-pipeline that requests are
    * forwarded to.
    */
  public void setStartRequestServletPath (String pStartRequestServletPath)
    { mStartRequestServletPath = pStartRequestServletPath; }

  /**
    * Accessor for property startRequestServletPath
    */
  public String getStartRequestServletPath ()
    { return mStartRequestServletPath; }

  /**
   * Published as a context attribute in big-EAR mode, and resolved as a component in
   * initContextAttributes.
   */
  String mStartRequestServletPath = "/atg/dynamo/servlet/dafpipeline/DynamoHandler";

  //-------------------------------------
  /**
    * Sets the enableComponentBrowser setting. If this value is set to false,
    * then the browser functionality will be disabled.
    */
  public void setEnableComponentBrowser (boolean pEnableComponentBrowser)
    { mEnableComponentBrowser = pEnableComponentBrowser; }

  /**
    * Accessor for property enableComponentBrowser
    */
  public boolean getEnableComponentBrowser ()
    { return mEnableComponentBrowser; }

  boolean mEnableComponentBrowser = true;
  
  boolean mDebugMode = false;

  //---------------------------------------------------------------------------
  /** Class name of the Websphere 5.0 JTA transaction manager. */
  static final String IBM_XACT_MGR_CLASS_WAS_5_0 = 
    "com.ibm.ejs.jts.jta.JTSXA";
  //---------------------------------------------------------------------------
  /** Class name of the Websphere 5.1 JTA transaction manager factory. */
  static final String IBM_XACT_MGR_CLASS_WAS_5_1 = 
    "com.ibm.ws.Transaction.TransactionManagerFactory";
  //---------------------------------------------------------------------------
  /** This is the name of the static getter method to fetch the transaction
      manager for WAS 5.0. */
  static final String IBM_XACT_MGR_METHOD_WAS_5_0 = 
    "instance";
  //---------------------------------------------------------------------------
  /** This is the name of the static getter method to fetch the transaction
      manager for WAS 5.1. */
  static final String IBM_XACT_MGR_METHOD_WAS_5_1 = 
    "getTransactionManager";
  //---------------------------------------------------------------------------
  /** Class name of the JBoss JTA transaction manager. */
  static final String JBOSS_MGR_CLASS_3_2 = 
    "org.jboss.tm.TxManager";
  //---------------------------------------------------------------------------
  /** This is the name of the static getter method to fetch the transaction
      manager for JBoss. */
  static final String JBOSS_XACT_MGR_METHOD_3_2 = 
    "getInstance";
  //---------------------------------------------------------------------------
  /**
     This is the JNDI name to look up in order to get the transaction
     manager for jboss.
   **/
  static final String JBOSS_TM_JNDI_NAME =
    "java:/TransactionManager";
  //---------------------------------------------------------------------------
  /**
     This is the JNDI name of the UserTransaction used to look up the
     transaction manager.
   **/
  static final String STD_USER_TRANSACTION_JNDI_NAME =
    "java:comp/UserTransaction";
  //---------------------------------------------------------------------------
  /** Class name of the weblogic helper holding the transaction manager. */
  static final String WEBLOGIC_MGR_CLASS_10_1 = 
    "weblogic.transaction.TxHelper";
  //---------------------------------------------------------------------------
  /** This is the name of the static getter method to fetch the transaction
      manager for WL 10.1. */
  static final String WEBLOGIC_MGR_METHOD_10_1 = 
    "getTransactionManager";
  //---------------------------------------------------------------------------
  /**
     This is the JNDI name of the UserTransaction parameter to jndi lookup
     in order to get the transaction manager for weblogic.
   **/
  static final String WEBLOGIC_TM_JNDI_NAME =
    STD_USER_TRANSACTION_JNDI_NAME;

  //---------------------------------------------------------------------------
  /**
     This is the name of the JOTM factory class.
   **/
  static final String JOTM_FACTORY_CLASS_214 =
    "org.objectweb.jotm.datasource.DataSourceFactory";
  //---------------------------------------------------------------------------
  /**
     This holds the field in the factory class where the JOTM object
     resides.
   **/
  static final String JOTM_FACTORY_FIELD = 
    "jotm";
  //---------------------------------------------------------------------------
  /**
     This is the name of the JOTM transaction manager class.
   **/
  static final String JOTM_MGR_CLASS_214 =
    "org.objectweb.jotm.Current";
  //---------------------------------------------------------------------------
  /**
     This is the name of the JOTM transaction manager getter.
   **/
  static final String JOTM_MGR_METHOD_214 =
    "getTransactionManager";

  //---------------------------------------------------------------------------
  /**
     The name of the BTM class.
   **/
  static final String BTM_MGR_CLASS =
    "bitronix.tm.TransactionManagerServices";

  //-------------------------------------
  /**
    * Set to true to turn on Debugging mode
    */
  public void setDebugMode (boolean pDebugMode)
    { mDebugMode = pDebugMode; }

  /**
    * Accessor for property DebugMode
    */
  public boolean getDebugMode ()
    { return mDebugMode; }

  static boolean sPrintedStartMessage = false;

 /**
  * Property name to retrieve the webApp Modules string.
  */
  public static final String WEBAPP_MODULES = "atg.webapp.modules";

  /**
   * URL handler package, that is appended to the
   * <code>java.protocol.handler.pkgs</code> system property, separated by
   * the <code>|</code> character, if it is not already present.
   */
  public static final String ATG_URL_HANDLER_PKG = "atg.net.www.protocol";

  /**
   * Naming context package that is appended to the
   * <code>java.naming.factory.url.pkgs</code> system property, separated by
   * the <code>:</code> character, if it is not already present.
   */
  public static final String ATG_NAMING_PKG = "atg.jndi.url";

  //----------------------------------------------------------------------------
  /**
   * Called by the servlet container when the servlet is initialized.
   * Starts the big EAR Nucleus or the system Nucleus.
   */
  public void init(ServletConfig pConfig)
    throws ServletException
  {
    boolean bIsBigEar = false;

    // Finding the sentinel class on the context class loader selects the big-EAR startup.
    // loadClass throws rather than returning null, so an absent class lands in the catch.
    try {
      Class initClass = Thread.currentThread().getContextClassLoader().
        loadClass ("atg.dafear.DafEarSentinelClass");
      if (initClass != null)
        bIsBigEar = true;
    } catch (ClassNotFoundException cnfex) {
      bIsBigEar = false;
    }

    if (mDebugMode) System.out.println ("NucleusServlet.init, bIsBigEar = " + bIsBigEar);
    
    // A recorded license failure stops init before the context is registered or anything starts.
    if (Nucleus.getLicenseFailureException() != null) {
      mLog.error(Nucleus.getLicenseFailureException());
      throw new ServletException(Nucleus.getLicenseFailureException().getMessage());
    }

    mServletContext = pConfig.getServletContext();
    ServletContextWebAppRegistry.register (getServletContext());

    String serverInfo = pConfig.getServletContext().getServerInfo();

    // The flag is static, so only the first instance logs the server info line.
    if (!sPrintedStartMessage) {
      pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.46") + serverInfo);
    }
    sPrintedStartMessage = true;

    // Every failure below is logged and swallowed, including a ServletException from the helpers.
    // The container then sees a successful init, mSystemNucleus stays null, and service() answers
    // with the not-available page.
    try {
      DynamoEnv.setServletConfig(pConfig);
      if (bIsBigEar)
      {
        initBigEarNucleus(pConfig);
      }
      else
      {
        initSystemNucleus(pConfig);
      }
    } catch (Throwable e) {
      mLog.error(e);
      e.printStackTrace();
    }
  }

  /**
   * Called by the container for each request. Hands the request to the
   * system Nucleus, or writes a short page if Nucleus is not available or
   * the component browser is disabled.
   */
  public void service(HttpServletRequest pRequest,
      HttpServletResponse pResponse) throws ServletException, IOException
  {
    try {
      if (mDebugMode)
      {
        getServletContext().log("nucleus service.  serverName=" + pRequest.getServerName() +
          " serverPort=" + pRequest.getServerPort() + " contextPath=" +
          pRequest.getContextPath() + " servletPath=" + pRequest.getServletPath() +
          " pathInfo=" + pRequest.getPathInfo() + " pathTranslated=" + pRequest.getPathTranslated() +
          " queryString=" + pRequest.getQueryString());
      }

      // don't start a Nucleus service handler,  if Nucleus isn't initialized
      if (mSystemNucleus == null) {
        // Reached when no system Nucleus is held. The response is a plain HTML page with the
        // status left at its default, not an error.
        ServletOutputStream out = pResponse.getOutputStream();
        out.println("<html>");
        out.println("<body>");
        out.println(NucleusServletResourceBundle.getString("NucleusServlet.57"));
        out.println("</body>");
        out.println("</html>");
      } else if (getEnableComponentBrowser()) {
        // Requests always go to the system Nucleus, even when a local Nucleus exists for this web
        // app.
        mSystemNucleus.service(pRequest, pResponse);
      } else {
        // With the browser disabled, Nucleus is never consulted and a fixed page is written.
        ServletOutputStream out = pResponse.getOutputStream();
        out.println("<html>");
        out.println("<body>");
        out.println(NucleusServletResourceBundle.getString("NucleusServlet.62"));
        out.println("</body>");
        out.println("</html>");
      }
    }
    catch (RuntimeException exc)
    {
      // The exception is always rethrown; debug mode only adds a log entry and a stack trace.
      if (mDebugMode)
      {
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.65") + exc);
        exc.printStackTrace();
      }
      throw exc;
    }
  }

  /**
   * Invoke the initializer in this modules before the components are
   * started.
   */
  public void invokeInitializer(ServletConfig pConfig, 
                                AppLauncher pLauncher, 
                                ServletContext pServletContext, 
                                String pServerInfo) throws ServletException {
    // We need cycle all the modules and check whether they have initializer
    List modules = pLauncher.getModules();
    // Modules are visited in launcher order, and each module's ATG-Nucleus-Initializer entries in
    // listed order. So an initializer runs after those of earlier modules.
    Iterator moduleIter = modules.iterator();
    while (moduleIter.hasNext()) {
      AppModuleInterface module = (AppModuleInterface) moduleIter.next();
      List initializers = module.getListAttribute("ATG-Nucleus-Initializer");
      if (initializers != null) {
        Iterator initializerIter = initializers.iterator();
        while (initializerIter.hasNext()) {
          String className = (String) initializerIter.next();
          Initializer init = null;
          try {
            // Each class is loaded through the context class loader, built with its public no-arg
            // constructor, and its no-argument initialize() is invoked reflectively. Any listed
            // failure aborts startup with a ServletException naming the class and the module. The
            // class-not-found message also carries the classpath.
            Class initClass = Thread.currentThread().getContextClassLoader().
                               loadClass (className);
            if (initClass != null)
              init = (Initializer) initClass.newInstance();
            if (init != null) {
              Method initialize = initClass.getMethod("initialize");
              initialize.invoke(init);
            }
          } catch (ClassNotFoundException ex) {
            pConfig.getServletContext().log("NucleusServlet: " + ex);
            throw new ServletException (NucleusServletResourceBundle.getString("NucleusServlet.68") +
                                        className +
                                        NucleusServletResourceBundle.getString("NucleusServlet.69") +
                                        module.getName() + ":" + getClasspath(pServerInfo, pServletContext));
          } catch (InstantiationException ex) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.70") + ex);
            throw new ServletException (NucleusServletResourceBundle.getString("NucleusServlet.71") +
                                        className +
                                        NucleusServletResourceBundle.getString("NucleusServlet.72") +
                                        module.getName());
          } catch (IllegalAccessException ex) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.73") + ex);
            throw new ServletException (NucleusServletResourceBundle.getString("NucleusServlet.74") +
                                        className +
                                        NucleusServletResourceBundle.getString("NucleusServlet.75") +
                                        module.getName());
          } catch (NoSuchMethodException ex) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.76") + ex);
            throw new ServletException (NucleusServletResourceBundle.getString("NucleusServlet.77") +
                                        className +
                                        NucleusServletResourceBundle.getString("NucleusServlet.78") +
                                        module.getName());
          } catch (InvocationTargetException ex) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.79") + ex);
            throw new ServletException (NucleusServletResourceBundle.getString("NucleusServlet.80") +
                                        className +
                                        NucleusServletResourceBundle.getString("NucleusServlet.81") +
                                        module.getName());
          }
        }
      }
    }
  }

  /**
   * Provides an absolute path into the config root.
   */
  public String absoluteConfigpath(String pConfigRoot, String pConfig) {

    // Prefixes each config path entry with pConfigRoot. With root "/ear/config" and entries "a"
    // and "b" on a ':' platform, the result is "/ear/config/a:/ear/config/b". A separator is added
    // to the root only when it is missing.
    String[] paths = ConfigurationFileSystems.parseConfigPath(pConfig);
    // The capacity is only a starting size; the buffer grows as needed.
    StringBuffer sb = new StringBuffer(20 * paths.length);

    if (!pConfigRoot.endsWith(File.separator))
      pConfigRoot = pConfigRoot + File.separator;

    for (int i = 0; i < paths.length; i++) {
      sb.append(pConfigRoot + paths[i]);
      if (i < (paths.length) - 1)
        sb.append(File.pathSeparatorChar);
    }
    return sb.toString();
  }

  /**
   * Provides an absolute path to the root of the Config directory.
   * Will return null if both ServletContenxt.getResource() and ServletContenxt.getRealPath()
   * fail to retrieve the context.
   */
  public String getConfigpathRoot (ServletContext pServletContext) {
    String result = null;
    try {
      // The resource URL is tried first and used only if its file part names an existing file.
      // Otherwise the container's real path is tried.
      URL url = pServletContext.getResource ("/WEB-INF/ATG-INF/config");
      if (url != null) {
        result = url.getFile();
      }
      if (result != null) {
        File f = new File (result);
        if (f.exists()) {
          return result;
        }
      }

      String path = pServletContext.getRealPath ("/WEB-INF/ATG-INF/config");
      if (path != null) {
        File fReal = new File (path);
        if (fReal.exists()) {
          return path;
        }
      }
      pServletContext.log (NucleusServletResourceBundle.getString("NucleusServlet.82"));
      return null;
    } catch (MalformedURLException e) {
      pServletContext.log(e, NucleusServletResourceBundle.getString("NucleusServlet.83"));
      return result;
    }
  }

  /**
   *  initialize the Webapp Nucleus.  Always returns false.
   */
  protected boolean initSystemNucleus (ServletConfig pConfig)
    throws ServletException
  {
    if (pConfig instanceof DictionaryServletConfig) {}

    try {
      // A bad init value becomes a ServletException, which init() logs and swallows.
      ServletUtil.setInitProperties(this, pConfig, null);
    } catch (BadValueException e) {
      pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.84") + e);
      throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.85"));
    }

    // System properties and the environment are set up only while no global Nucleus exists in this
    // JVM. Later servlets reuse what is already there.
    if (Nucleus.getGlobalNucleus() == null) {
      DynamoEnv.setSetSystemProperties(true);
      updateSystemProperties(pConfig);
    }

    String configPath = replaceVariables(pConfig, getConfigPath());
    configPath = configPath.trim();
    String directory = replaceVariables(pConfig, getDirectory());
    String modules = replaceVariables(pConfig, getModules());
    modules = modules.trim();

    // Load the Nucleus Instance only if a system Instance hasn't been started yet
    if (mSystemNucleus == null) {
      // A Nucleus started elsewhere in this JVM is reused rather than started again.
      if (Nucleus.getGlobalNucleus() != null) {
        // this module has been loaded previously, use the global Nucleus.
        mSystemNucleus = Nucleus.getGlobalNucleus();

      } else {
        // The WebSphere manager is looked up before DynamoServerLauncher runs, so the static
        // manager is already set when Nucleus starts.
        initWebsphereTransactionManager(pConfig);
        // The value of ConfigPath is mandatory
        if (getConfigPath() == null) {
          throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.86"));
        }
        
        if (Nucleus.getLicenseFailureException() != null) {
          throw new ServletException(NucleusServletResourceBundle.getString("SKIPPING_STARTUP_PREVIOUS_BAD_LICENSE"));
        }
        
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.87") + modules + " configpath='" + configPath + NucleusServletResourceBundle.getString("NucleusServlet.89") + 
           NucleusServletResourceBundle.getString("NucleusServlet.90") + directory + NucleusServletResourceBundle.getString("NucleusServlet.91"));
        
        // initialize and start up the nucleus using the ATG DynamoServer
        // startup code to make sure we get everything
        String[] args = new String[4];
        // The launcher arguments are, in order: modules, the config path, "-prefix" and the server
        // directory.
        args[0] = modules;
        args[1] = configPath;
        args[2] = "-prefix";
        args[3] = directory;
        
        DynamoServerLauncher.main(args);
        // The started Nucleus is read back from the global slot. A null result is only logged.
        mSystemNucleus = Nucleus.getGlobalNucleus();
        
        if (mSystemNucleus == null) {
          getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.93"));
        } else {
          // now bind the nucleus to the servlet context
          mSystemNucleus.init(pConfig);
        }
      }
      
      // The count is raised only when this servlet holds a Nucleus, matching the decrement in
      // destroy().
      if (mSystemNucleus != null) {
        // bind the nucleus to the servlet context
        Nucleus currentNucleus = 
            mLocalNucleus == null ? mSystemNucleus : mLocalNucleus;
        initContextAttributes(currentNucleus, pConfig);
        
        synchronized(NUCLEUS_INIT_LOCK) {
          mSystemNucleus.setReferenceCount(mSystemNucleus.getReferenceCount() + 1);
        }
      }
    }
    
    // Load the local Nucleus Instance if modules were specified for this ServletContext
    initLocalNucleus(pConfig);
    // Always false, whether or not a Nucleus was obtained.
    return false;
  }

  /**
   * Starts the system Nucleus for a big EAR. It finds the bootstrap context, loads dynamo.env,
   * builds the module list and config path, sets up the transaction manager and starts Nucleus.
   * Returns true only when a system Nucleus is held afterwards.
   */
  protected boolean initBigEarNucleus(ServletConfig pConfig)
    throws ServletException
  {
    try {
      ServletUtil.setInitProperties(this, pConfig, null);

      // Set the atg.servlet.startRequestServletName context attribute, so that
      // all DAF resource requests can be forwarded.
      getServletContext().setAttribute(START_REQUEST_SERVLET_NAME,
                                       getStartRequestServletPath());

      // add naming factories and protocol handlers
      addNamingFactoriesAndProtocolHandlers();
    }
    catch (BadValueException e)
    {
      // fatal error - stop the ear
      e.printStackTrace();
      getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.94") + e);
      throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.95"));
    }

    // Load the Nucleus Instance only if a system Instance hasn't been started yet
    if (mSystemNucleus == null)
    {
      if (Nucleus.getGlobalNucleus() != null)
      {
        // this module has been loaded previously, use the global Nucleus.
        mSystemNucleus = Nucleus.getGlobalNucleus();
      }
      else
      {
        if (Nucleus.getLicenseFailureException() != null) {
          throw new ServletException(NucleusServletResourceBundle.getString("SKIPPING_STARTUP_PREVIOUS_BAD_LICENSE"));
        }
        // These system properties only produce a warning; startup continues.
        if (System.getProperty("atg.dynamo.home") != null)
          mLog.warn(MessageFormat.format(MSG_SYSTEM_PROPERTY_DEFINED,
              new Object[] { "atg.dynamo.home"}));

        if (System.getProperty("atg.dynamo.server.home") != null)
          mLog.warn(MessageFormat.format(MSG_SYSTEM_PROPERTY_DEFINED,
              new Object[] { "atg.dynamo.server.home"}));

        if (System.getProperty("atg.dynamo.modules") != null)
          mLog.warn(MessageFormat.format(MSG_SYSTEM_PROPERTY_DEFINED,
              new Object[] { "atg.dynamo.modules"}));

        String dynamoEnvPath = getServletResourceAsPath(pConfig.getServletContext(),
                                                        BIG_EAR_DYNAMO_ENV_PATH);
        ServletContext bootstrapServletContext = null;

        // This context is its own bootstrap when WEB-INF/ATG-INF/dynamo.env exists on disk here.
        // Otherwise the context named by atg.dafear.bootstrapContextName is used, defaulting to
        // "/dyn".
        if (dynamoEnvPath != null) {
          File dynamoEnvFile = new File(dynamoEnvPath);
          if (dynamoEnvFile.exists()) {
            bootstrapServletContext = pConfig.getServletContext();
          }
        }

        if (bootstrapServletContext == null) {
          String bootstrapWarContextName = pConfig.getServletContext().
                                              getInitParameter(BOOTSTRAP_WAR_CONTEXT_NAME_PARAM);

          if (bootstrapWarContextName == null) {
            bootstrapWarContextName = DEFAULT_BOOTSTRAP_WAR_CONTEXT_NAME;
          }
          // getContext returns null when no such context exists or the container refuses
          // cross-context access. That case is fatal, and the message carries this application's
          // web.xml URL to help locate the deployment.
          bootstrapServletContext = pConfig.getServletContext().
                                                getContext(bootstrapWarContextName);

          if (bootstrapServletContext == null) {
            URL urlWebXml = null;

            try {
              urlWebXml = pConfig.getServletContext().getResource("WEB-INF/web.xml");
            } catch (MalformedURLException urie) {}

            throw new ServletException(MSG_NO_SERVLET_CONTEXT + "(" +
                                       bootstrapWarContextName + ", " +
                                       urlWebXml + ")");
          }
        }

        assert bootstrapServletContext != null;
        DynamoEnv.setBigEarBootstrapContextRoot(bootstrapServletContext.getServletContextName());

        String serverInfo = bootstrapServletContext.getServerInfo();
        String appServerModule = getAppServerModule( pConfig, serverInfo );

        // The System properties that must be set before starting Nucleus
        DynamoEnv.setProperty("atg.license.read", "true");
        DynamoEnv.setProperty("atg.dynamo.daf", "true");

        // add naming factories and protocol handlers
        addNamingFactoriesAndProtocolHandlers();

        // initialize the DynamoEnv class.
        InputStream is = bootstrapServletContext.getResourceAsStream(BIG_EAR_DYNAMO_ENV_PATH);
        // Without dynamo.env in the bootstrap context, startup ends quietly. No Nucleus is held,
        // no reference is counted, and false is returned.
        if (is == null) {
          if (mDebugMode) getServletContext().log("Failed to find /WEB-INF/ATG-INF/dynamo.env");
          return false;
        }

        DynamoEnv.init(pConfig, is);

        // initialize the AppLauncher and build the config path
        boolean liveconfig = "on".equalsIgnoreCase
          (DynamoEnv.getProperty("atg.dynamo.liveconfig"));

        // liveconfig above is on only for the value "on", in any letter case.
        String modules = DynamoEnv.getProperty ("atg.dynamo.modules");
        String layers = DynamoEnv.getProperty ("atg.dynamo.layers");

        // Rebuilds the comma-separated module list as a File.pathSeparator list. DafEar.base,
        // DafEar and the app-server module are inserted once, just before the first token that is
        // not DAS. For "DAS,DCS,MyApp" on WebLogic with ':' as separator the result is
        // "DAS:DafEar.base:DafEar:DafEar.WebLogic:DCS:MyApp". atg.dynamo.modules must be defined
        // in dynamo.env, because the tokenizer needs a non-null string.
        StringTokenizer tok     = new StringTokenizer (modules, ",");
        StringBuffer    buf     = new StringBuffer (modules.length());
        boolean         inserted = false;
        while (tok.hasMoreTokens()) {
          String token = tok.nextToken();
          if (!inserted && appServerModule != null && !"DAS".equals(token)) {
            buf.append ("DafEar.base");  buf.append(File.pathSeparator);
            buf.append ("DafEar");  buf.append(File.pathSeparator);
            buf.append (appServerModule); buf.append(File.pathSeparator);
            inserted = true;
          }
          // Don't insert this twice:
          if ("DafEar".equals(token))
          {
            continue;
          }
          buf.append (token);
          if (tok.hasMoreTokens())
            buf.append(File.pathSeparator);
        }
        modules = buf.toString();

        String serverName = DynamoEnv.getProperty ("atg.dynamo.server.name");

        // atg.dynamo.use-install set to "true", in any case, selects dev mode against an
        // installation. Any other value selects standalone mode, which derives home paths from the
        // EAR and uses a data dir.
        boolean bDevMode =
          ((DynamoEnv.getProperty("atg.dynamo.use-install") != null) &&
          Boolean.valueOf(DynamoEnv.getProperty("atg.dynamo.use-install")).booleanValue());

        DynamoEnv.setStandaloneMode( !bDevMode );

        // Set the BigEar property.
        DynamoEnv.setBigEar (true);
        // initializeAppLauncher also installs the new launcher as the system launcher.
        AppLauncher launcher = initializeAppLauncher( bootstrapServletContext, modules );

        initializeDataDir( modules, launcher, bootstrapServletContext );

        // set property value's that must be calculated
        if( !bDevMode )
        {
          if (DynamoEnv.getProperty("atg.dynamo.server.name") != null)
          {
            // Required paths throw ServletException when missing on disk. A named server gets its
            // home under home/servers/<name>.
            DynamoEnv.setProperty("atg.dynamo.server.home",
              getServletResourceAsPath(bootstrapServletContext, "/WEB-INF/ATG-INF/home/servers/" + serverName, true));
          }
          else
          {
            DynamoEnv.setProperty("atg.dynamo.server.home",
              getServletResourceAsPath(bootstrapServletContext, "/WEB-INF/ATG-INF/home", true));
          }

          DynamoEnv.setProperty("atg.dynamo.root",
            getServletResourceAsPath(bootstrapServletContext, "/WEB-INF/ATG-INF", true));

          String contextPath = getServletResourceAsPath(bootstrapServletContext, "/");
          File contextFile = new File(contextPath);
          // The apps root defaults to the directory that contains the bootstrap web app.
          String appsRoot = contextFile.getParentFile().getPath();
          
          // Worked example for the WebLogic case: "/x/applications/srv1/app/dyn.war" gives
          // "/x/applications/srv1".
          if (serverInfo.startsWith(DynamoServerLauncher.WEBLOGIC_SERVER_INFO)) {
            // we don't want the staging dir which looks like:
            // user_projects/domains/xxx/servers/servername/tmp/_WL_user/appname_earile_ear/name/stage/dyn.war
            if (contextFile.getPath().endsWith("war") && !contextFile.getPath().contains("stage")) {
              // the parent here is the app directlry ( applications/servername/appname )
              appsRoot = contextFile.getParentFile().getParentFile().getPath();
            }
          }
          DynamoEnv.setProperty("atg.dynamo.dafj2eeapps.root", appsRoot);

          DynamoEnv.setProperty("atg.dynamo.home",
            getServletResourceAsPath(bootstrapServletContext, "/WEB-INF/ATG-INF/home", true));
        }
        else
        {
          // In dev mode the apps root is simply atg.dynamo.root.
          DynamoEnv.setProperty("atg.dynamo.dafj2eeapps.root",
                                DynamoEnv.getProperty("atg.dynamo.root"));
        }

        // Initializers run after the properties above are set, and before the transaction manager
        // lookup and the Nucleus start.
        invokeInitializer (pConfig, launcher, bootstrapServletContext, serverInfo);

        // locate the transaction manager of the app server

        if (serverInfo.startsWith(DynamoServerLauncher.WEBSPHERE_SERVER_INFO))
        {
          initWebsphereTransactionManager(pConfig);
        }
        else if (serverInfo.startsWith(DynamoServerLauncher.WEBLOGIC_SERVER_INFO))
        {
          initWebLogicTransactionManager(pConfig);
        }
        else if (serverInfo.startsWith(DynamoServerLauncher.APACHE_TOMCAT_SERVER_INFO) &&
                 !serverInfo.startsWith("Apache Tomcat/5")) {
            // Tomcat other than 5.x chooses an embedded manager from
            // atg.dynamo.tomcat.TransactionManager, with atomikos as the default. Tomcat 5 does
            // not enter this branch and falls to the JBoss lookup below.
            mLog.info(NucleusServletResourceBundle.getString("NucleusServlet.TOMCAT_NOT_FOR_PRODUCTION"));
          String strTransactionManager =
                     DynamoEnv.getProperty ("atg.dynamo.tomcat.TransactionManager");
          if (strTransactionManager == null)
            strTransactionManager = "atomikos";
          // Each candidate runs only while no static manager is set and its name matches the
          // chosen one. So at most one of jotm, btm and atomikos is tried per start.
          if (null == StaticTransactionManagerWrapper.
              getStaticTransactionManager() &&
              "jotm".equalsIgnoreCase(strTransactionManager))
          {
            // before trying JOTM, disable logging of easybeans library
            try
            {
              // The property is set only when absent, so an explicit setting wins.
              if (null == System.getProperty("easybeans.log.handler"))
                System.setProperty("easybeans.log.handler", "false");
              // Loading the class only probes for JOTM on the context class loader;
              // initJOTMTransactionManager does the lookup. If the class is missing, this is only
              // logged and no manager is set.
              Class classJotmMgr =
                Class.
                  forName(JOTM_MGR_CLASS_214, true,
                          Thread.currentThread().getContextClassLoader());
              mLog.info
                ("Found JOTM class " + JOTM_MGR_CLASS_214 +
                 ", attempting to use to access TM.");
              // Ok, we found the class.  Now try and use the class to get the
              // transaction manager.
              initJOTMTransactionManager(pConfig, true);
            }
            catch (ClassNotFoundException exc)
            {
              mLog.info
                ("Failed to find JOTM Classes: " + exc.getMessage());
            }
          }            

          if (null == StaticTransactionManagerWrapper.
              getStaticTransactionManager()
              && "btm".equalsIgnoreCase(strTransactionManager))
          {
            try
            {
              Class classBtmMgr =
                Class.
                  forName(BTM_MGR_CLASS, true,
                          Thread.currentThread().getContextClassLoader());
              mLog.info
                ("Found BTM class " + classBtmMgr +
                 ", attempting to use to access TM.");
              initBtmTransactionManager(pConfig, classBtmMgr, true);
            }
            catch (ClassNotFoundException exc)
            {
              mLog.info
                ("Failed to find BTM Classes: " + exc.getMessage());
            }
          }

          if (null == StaticTransactionManagerWrapper.
              getStaticTransactionManager()
              && "atomikos".equalsIgnoreCase(strTransactionManager))
          {
            try
            {
              Class classAtomikosMgr =
                Class.
                  forName("com.atomikos.icatch.jta.UserTransactionFactory", true,
                          Thread.currentThread().getContextClassLoader());
              mLog.info
                ("Found atomikos class, attempting to use.");
              initAtomikosTransactionManager(pConfig, true);
            }
            catch (ClassNotFoundException exc)
            {
              mLog.info
                ("Failed to find Atomikos Classes");
            }
          }
        }
        else
        {
          // Every server not matched above uses the JBoss lookup, including Tomcat 5.
          initJBossTransactionManager(pConfig);
        }


        // calculate the configpath
        String configpath = DynamoServerLauncher.calculateConfigPath
          (launcher, liveconfig, layers, DynamoEnv.isBigEar(), serverInfo);

        List overrides = DynamoServerLauncher.getOverrideConfig(launcher);
        String overrideConfig = null;
        // Each override string is expanded with replaceVariables, its ';' separators are turned
        // into File.pathSeparatorChar, and its entries are appended to the config path from
        // calculateConfigPath.
        for (int i = 0, j = overrides.size(); i < j; i++) {
          overrideConfig = (String)overrides.get (i);
          overrideConfig = replaceVariables(pConfig, overrideConfig);

          //  Convert a ; to proper separator
          if (File.pathSeparatorChar != ';')
            overrideConfig = overrideConfig.replace(';', File.pathSeparatorChar);

          //  split on system.pathSeparatorChar
          String[] paths = StringUtils.splitStringAtCharacter(overrideConfig, File.pathSeparatorChar);
          for (int k=0; k<paths.length; k++)
          {
            String path = paths[k];

            // Component paths, as judged by ConfigurationFileSystems, are kept as they are. Any
            // other entry is resolved under the data dir, or under data-dir/servers/<name> when a
            // big-EAR server name is set. With a data dir of "/data" and the entry "cfg",
            // "/data/cfg" is appended.
            if (ConfigurationFileSystems.isFileSystemComponentPath(path))
            {
              configpath += File.pathSeparator+path;
            }
            else
            {
              String servername = DynamoEnv.getBigEarServerName();
              File basedir = null;
              if (servername == null) {
                basedir = DynamoEnv.getDataDir();
              } else {
                basedir = new File(DynamoEnv.getDataDir(), "servers" + File.separatorChar + servername);
              }

              File overrideDir = new File(basedir, path);

              // A non-empty entry is appended. An empty entry replaces the whole config path built
              // so far with the base directory itself.
              if (path.length() > 0) {
                configpath += File.pathSeparator + overrideDir.getAbsolutePath();
              } else {
                configpath = overrideDir.getAbsolutePath();
              }
            }
          }
        }

        //  Now handle additional config dirs...
        String strAddDirs =
               DynamoEnv.getProperty("atg.dynamo.addconfigdirs");
        if (strAddDirs != null)
        {
          Map mapReplace = DynamoEnv.getPropertiesSnapshot(true);
          // WEBROOT is the real path of "." with a trailing separator-and-dot removed, so
          // "/srv/app.war/." becomes "/srv/app.war". When no real path is available, only a
          // warning is logged and WEBROOT is not added to the map.
          String strRoot = getServletContext().getRealPath(".");
          if (strRoot != null)
          {
          if (strRoot.endsWith(File.separator + "."))
            strRoot = strRoot.substring(0, strRoot.length() - 2);
          mapReplace.put("WEBROOT",
                         new File(strRoot).getAbsolutePath());
          }
          else
          {
            mLog.warn
              ("Unabled to determinne WEBROOT via ServletContext.getRealPath(\".\")");
          }
          // Entries are comma separated with quoting. Each has its "${...}" references expanded
          // from a snapshot of DynamoEnv properties plus WEBROOT.
          for (String strAddDir : StringUtils.splitStringAtCharacterWithQuoting(strAddDirs, ','))
          {
            String strExpanded = 
              StringUtils.expandEntries(strAddDir, mapReplace, "${", "}");
            // Additions go into the static list. They stay for the class's lifetime and are
            // appended below, together with anything already in the list.
            sAdditionalConfigDirs.add(strExpanded);
          }

        }

        if (sAdditionalConfigDirs != null)
        {
          for (String dir : sAdditionalConfigDirs)
            configpath += File.pathSeparator+dir;
        }

        // add localconfig of home to the <ATG-INF> dir         
        File localconfigFile = launcher.getAppModuleManager().getResourceFile("home","localconfig");
        // The installed home localconfig comes after the overrides and the additional dirs. If
        // configpath is still empty, it becomes the only entry.
        if (localconfigFile != null)
        {
          if (configpath.length() > 0) {
            configpath = configpath + File.pathSeparator + localconfigFile.toString();
          } else {
            configpath = localconfigFile.toString();
          }
        }

        // Standalone mode also appends the data dir's home localconfig, without checking that it
        // exists.
        if( !bDevMode )
        {
          // add localconfig of home to the <DATA-DIR> dir         
          File dataDirLocalconfigFile = DynamoEnv.getDataDirHomeResourceFile("localconfig");
          configpath = configpath + File.pathSeparator + dataDirLocalconfigFile.toString();

        }
        
        // Server localconfig dirs are appended only when they exist: first the installed one,
        // then, in standalone mode, the data dir's.
        if (serverName != null) {
          
          File serverLocalconfigFile = launcher.getAppModuleManager().getResourceFile("home",
            "servers/" + serverName + "/localconfig");
          if (serverLocalconfigFile != null) {
            if (serverLocalconfigFile.exists()) {
              configpath =  configpath + File.pathSeparator + serverLocalconfigFile.toString();
            }
          }
          if( !bDevMode )
          {
            // add localconfig of home to the <DATA-DIR> dir         
            File dataDirServerLocalconfigFile = DynamoEnv.getDataDirServerHomeResourceFile("localconfig");
            if (dataDirServerLocalconfigFile != null) {
              if (dataDirServerLocalconfigFile.exists()) {
                configpath =  configpath + File.pathSeparator + dataDirServerLocalconfigFile.toString();
              }
            }
          }
        }

        // invoke the Dyanamo Runtime
        Vector argsV = new Vector();
        // Only standalone mode passes an explicit log file, placed in the server's data-dir logs
        // directory. The config path is always the last argument.
        if( !bDevMode ) {
          //set up the dynamo.log file add add it as an arg.
          String logPath =
            DynamoEnv.getDataDirServerHomeResourceFile(
              "logs" + File.separator + "dynamo.log").getPath();
          argsV.add("-logFile");
          argsV.add(logPath);
        }
        argsV.add(configpath);
        String[] args = new String[argsV.size()];
        argsV.copyInto(args);
        mLog.info(
          NucleusServletResourceBundle.getString("NucleusServlet.124") +
            formatPath(configpath) +
            NucleusServletResourceBundle.getString("NucleusServlet.125") +
            liveconfig);
        //get the CLASSPATH for logging
        String classpath = getClasspath(serverInfo, pConfig.getServletContext());
        if ( serverInfo.startsWith(DynamoServerLauncher.APACHE_TOMCAT_SERVER_INFO)
          || serverInfo.toLowerCase().startsWith(DynamoServerLauncher.JBOSS42_WEB_CONTAINER_SERVER_INFO)
          || serverInfo.startsWith(DynamoServerLauncher.JBOSS5_WEB_CONTAINER_SERVER_INFO)
          || serverInfo.startsWith(DynamoServerLauncher.JBOSS6_WEB_CONTAINER_SERVER_INFO)
          ) {
          mLog.info( "Unordered CLASSPATH Entries=" + formatPath(classpath) );
        } else {
          mLog.info( "CLASSPATH=" + formatPath(classpath) );
        }
        // These flags are set by getAppServerModule, so these calls must stay after it.
        if( ServletUtil.isJBoss5() ) {
          setJBoss5PageCompileClasspath(pConfig.getServletContext(), launcher );
        }
        if( ServletUtil.isJBoss6() ) {
          setJBoss6PageCompileClasspath(pConfig.getServletContext(), launcher );
        }
        mLog.info("ENVIRONMENT=" + DynamoEnv.toReadableString() );
        // A null result falls through to the log entry below and a false return.
        mSystemNucleus = Nucleus.startNucleusCheckLicense(args);
      }
    }

    if( mSystemNucleus != null) {
      Nucleus currentNucleus = 
        mLocalNucleus == null ? mSystemNucleus : mLocalNucleus;
      // bind the nucleus to the servlet context
      initContextAttributes(currentNucleus, pConfig);
      
      // Increment the reference count
      synchronized(NUCLEUS_INIT_LOCK) {
        mSystemNucleus.setReferenceCount(mSystemNucleus.getReferenceCount() + 1);
      }
      return true;
    }
    getServletContext().log( NucleusServletResourceBundle.getString("NucleusServlet.126"));
    return false;
  }

  /**
   * Returns the container's JSP class path for logging and error messages. It returns null for
   * null server info. For an unknown server, or when the lookup throws, it returns an explanatory
   * string that ends with the exception message, or "null" when there is none.
   */
  private String getClasspath(String pServerInfo, ServletContext pServletContext ) {
    if( pServerInfo == null ) {
      return null;
    }
    String errorMessage = null;
    try {
      if( pServerInfo.startsWith(DynamoServerLauncher.WEBLOGIC_SERVER_INFO) ) {
        return ServletUtil.getWeblogicJspClasspath();
      }
      if( pServerInfo.startsWith(DynamoServerLauncher.WEBSPHERE_SERVER_INFO) ) {
        return ServletUtil.getWebSphereJspClasspath();
      }
      // Tomcat's class path is read with the JBoss helper.
      if( pServerInfo.startsWith(DynamoServerLauncher.APACHE_TOMCAT_SERVER_INFO) ) {
        return ServletUtil.getJBossJspClasspath(pServletContext);
      }
      if( pServerInfo.toLowerCase().startsWith(DynamoServerLauncher.JBOSS42_WEB_CONTAINER_SERVER_INFO) ) {
        return ServletUtil.getJBossJspClasspath(pServletContext);
      }
      if( pServerInfo.startsWith(DynamoServerLauncher.JBOSS6_WEB_CONTAINER_SERVER_INFO) ) {
        return ServletUtil.getJBoss6JspClasspath(pServletContext);
      }
      if( pServerInfo.startsWith(DynamoServerLauncher.JBOSS5_WEB_CONTAINER_SERVER_INFO) ) {
        return ServletUtil.getJBoss5JspClasspath(pServletContext);
      }
    } catch( Throwable e ) {
      errorMessage = e.getMessage();
      e.printStackTrace();
    }
    return "Could not determine CLASSPATH : " + errorMessage;
  }

  private void setJBoss5PageCompileClasspath( ServletContext sc, AppLauncher pLauncher ) {
    try {
      ServletUtil.setJBoss5PageCompileClasspath( sc, pLauncher );
    } catch( Throwable e ) {
      e.printStackTrace();
    }
  }
  
  private void setJBoss6PageCompileClasspath( ServletContext sc, AppLauncher pLauncher ) {
    try {
      ServletUtil.setJBoss6PageCompileClasspath( sc, pLauncher );
    } catch( Throwable e ) {
      e.printStackTrace();
    }
  }
  
  /**
   * Turns a path list into one indented entry per line for logs. "a:b" on a ':' platform gives
   * "\n\n     a,\n     b\n". Null gives null, and an empty string gives "\n".
   */
  public String formatPath( String pPath ) {
    if( pPath == null ) {
      return null;
    }
    String token = File.pathSeparator;
    StringTokenizer st = new StringTokenizer(pPath, token );
    StringBuffer sb = new StringBuffer();
    sb.append("\n");
    while( st.hasMoreTokens() ) {
      sb.append("\n     " + st.nextToken());
      if (st.hasMoreTokens()) {
        sb.append(",");
      } else {
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  // bind the nucleus to the servlet context
  protected void initContextAttributes(Nucleus pNucleus,
      ServletConfig pConfig)
  {
    // The Nucleus is always published as "atg.nucleus". The start-request servlet and its path are
    // published only outside a Dynamo J2EE server, and only when the path resolves to a component.
    getServletContext().setAttribute("atg.nucleus", pNucleus);
    if (getStartRequestServletPath() != null && !(ServletUtil.isDynamoJ2EEServer()))
    {
      Object o = pNucleus.resolveName(getStartRequestServletPath());
      if (o != null)
      {
        getServletContext().setAttribute("atg.servlet.startRequestServlet",
          o);
        //  Also set the servlet path
        getServletContext().setAttribute(START_REQUEST_SERVLET_NAME,
          getStartRequestServletPath());
      }
    }
  }

  public ServletContext getServletContext()
  {
    return mServletContext;
  }

  /**
   * Spawns a child Nucleus for this web app when the context declares atg.webapp.modules. Returns
   * null when there is no system Nucleus, no such parameter, or spawning failed. A later call
   * returns the existing child.
   */
  Nucleus initLocalNucleus(ServletConfig pConfig)
  {
    // The system Nucleus must be started already
    if (mSystemNucleus == null)
    {
      return null;
    }

    // no need to reload the local nucleus if it has already been loaded
    if (mLocalNucleus == null)
    {
      Enumeration e = pConfig.getServletContext().getInitParameterNames();

      while (e.hasMoreElements())
      {
        Debug.say(
            NucleusServletResourceBundle.getString("NucleusServlet.129")
              + e.nextElement(), 10, getClass().getName());
      }

      // if there is a Modules parameter, then reconfigure nucleus with
      // additional components as defined by a config path.  Search the
      // webapp servlet context init parameters for atg.webapp.modules.
      String webAppModules = pConfig.getServletContext().getInitParameter(
          WEBAPP_MODULES);

      if (webAppModules != null)
      {
        String configPath =
          AppUtils.getConfigPath(webAppModules, DynamoEnv.getProperty("atg.dynamo.root"), 
                    DynamoEnv.getProperty(NucleusServletResourceBundle.getString("NucleusServlet.0")));
        setWebAppConfigPath(configPath);
        mSystemNucleus.logInfo(
            NucleusServletResourceBundle.getString("NucleusServlet.132")
              + getServletContextName(pConfig) + " Modules=" + webAppModules
              + " configpath=" + getWebAppConfigPath());
        
        // The child uses this thread's context class loader, the module config path computed above
        // and the expanded directory property.
        mLocalNucleus = mSystemNucleus.spawnNucleus(
            Thread.currentThread().getContextClassLoader(), 
            configPath, replaceVariables(pConfig, getDirectory()));
          
          // bind new nucleus instance to registry
        if (mLocalNucleus == null)
        {
          mSystemNucleus.logError(
              NucleusServletResourceBundle.getString("NucleusServlet.135")
                + getServletContextName(pConfig));
        }
        else
        {
          // Registered under the servlet context name, the same name destroy() uses to unregister
          // it.
          Nucleus.getNucleusRegistry().register(
            getServletContext().getServletContextName());

          // bind new nucleus to servlet context
          initContextAttributes (mLocalNucleus, pConfig);

          mSystemNucleus.logInfo(
              NucleusServletResourceBundle.getString("NucleusServlet.136")
                + getServletContextName(pConfig)
                + NucleusServletResourceBundle.getString("NucleusServlet.137"));
        }
      }
    }
    return mLocalNucleus;
  }

  public String getServletContextName(ServletConfig pConfig)
  {
    return pConfig.getServletContext().getServletContextName();
  }

  /**
  * Take a string and expand the Property values between { & } chars
  */
  String replaceVariables(ServletConfig pConfig, String pPath)
  {
    int start = 0;

    String path = pPath;

    int startIx = -1;

    // Expands "{name}" placeholders from left to right. Each name is looked up first in DynamoEnv
    // and then among servlet context attributes. With atg.dynamo.server.home set to "/srv/home",
    // "{atg.dynamo.server.home}/logs" becomes "/srv/home/logs". Expansion stops at the first name
    // found in neither place, or at a '{' with no closing '}', and the rest of the string is
    // returned unexpanded. pPath must not be null.
    while ((startIx = path.indexOf('{', start)) != -1)
    {
      int endIx = path.indexOf('}', startIx);

      if (endIx == -1)
      {
        break;
      }

      String variable = path.substring(startIx + 1, endIx);
      String value = DynamoEnv.getProperty(variable);

      if (value == null)
        value = (String) getServletContext().getAttribute(variable);

      if (value == null)
        break;

      path = path.substring(0, startIx) + value + path.substring(endIx + 1);
    }

    return path;
  }

  //-------------------------------------------------------------------------
  // Messages
  //-------------------------------------------------------------------------

  public static final String MSG_BOOTSTRAP_NOT_STARTED_FIRST =
        NucleusServletResourceBundle.getString("NucleusServlet.12") +
      NucleusServletResourceBundle.getString("NucleusServlet.13") +
      NucleusServletResourceBundle.getString("NucleusServlet.14") +
      NucleusServletResourceBundle.getString("NucleusServlet.15") +
      NucleusServletResourceBundle.getString("NucleusServlet.16") +
      NucleusServletResourceBundle.getString("NucleusServlet.17") +
      NucleusServletResourceBundle.getString("NucleusServlet.18") +
      NucleusServletResourceBundle.getString("NucleusServlet.19") +
      NucleusServletResourceBundle.getString("NucleusServlet.20") +
      NucleusServletResourceBundle.getString("NucleusServlet.21") +
      NucleusServletResourceBundle.getString("NucleusServlet.22");

  public static final String MSG_TRYING_FOR_CONTEXT =
        NucleusServletResourceBundle.getString("NucleusServlet.23");

  public static final String MSG_CONTEXT_PARAM_NOT_SPECIFIED =
        NucleusServletResourceBundle.getString("NucleusServlet.24") +
      NucleusServletResourceBundle.getString("NucleusServlet.25") +
      NucleusServletResourceBundle.getString("NucleusServlet.26");

  public static final String MSG_NO_SERVLET_CONTEXT =
        NucleusServletResourceBundle.getString("NucleusServlet.27") +
      NucleusServletResourceBundle.getString("NucleusServlet.28");

  public static final String MSG_SUCCEEDED =
        NucleusServletResourceBundle.getString("NucleusServlet.29");

  public static final String MSG_SYSTEM_PROPERTY_DEFINED =
        NucleusServletResourceBundle.getString("NucleusServlet.7") +
      NucleusServletResourceBundle.getString("NucleusServlet.8") +
      NucleusServletResourceBundle.getString("NucleusServlet.9") +
      NucleusServletResourceBundle.getString("NucleusServlet.10") +
      NucleusServletResourceBundle.getString("NucleusServlet.11");

  private Log mLog = LogFactory.getLog(NucleusServlet.class);

  /****************************************************************************
   * Set the appropriate system properties for the local environment.
   ***************************************************************************/
  void updateSystemProperties (ServletConfig pConfig)
  {
    // The System properties that must be set before starting Nucleus
    DynamoEnv.setProperty("atg.license.read", "true");
    DynamoEnv.setProperty("atg.dynamo.daf", "true");

    // add naming factories and protocol handlers
    addNamingFactoriesAndProtocolHandlers();

    // set up the websphere dynamo.env if necessary
    String appServer
      = DynamoEnv.getProperty("atg.dynamo.appserver");

    if ("websphere".equalsIgnoreCase(appServer)) {
      WebSphereAppUtils.createUpdateDynamoEnvironment(pConfig);
    }

    // set up the environment
    DynamoEnv.init(pConfig);
  }

  /**
   * Add the naming and protocol handler packages to the system properties.
   * The Nucleus URL naming and URL packages will be after any server packages.
   */

  public static void addNamingFactoriesAndProtocolHandlers()
  {
    setupURLStreamHandlerFactory();

    // Now, let's append to the protocol handler the Nucleus handlers.
    String s = System.getProperty("java.protocol.handler.pkgs");

    if ((s == null) || (s.indexOf(ATG_URL_HANDLER_PKG) == -1))
    {
      if (s == null)
        s = "";
      else
        s += "|";

      s += ATG_URL_HANDLER_PKG;
      System.setProperty("java.protocol.handler.pkgs", s);
    }

    s = System.getProperty("java.naming.factory.url.pkgs");

    // Naming packages are joined with ':', unlike the '|' above.
    if ((s == null) || (s.indexOf(ATG_NAMING_PKG) == -1))
    {
      if (s == null)
        s = "";
      else
        s += ":";

      s += ATG_NAMING_PKG;
      System.setProperty("java.naming.factory.url.pkgs", s);
    }
  }

  private static void setupURLStreamHandlerFactory() {
    try
    {
      // The JVM accepts only one URLStreamHandlerFactory. A second call throws an Error, which is
      // swallowed here, so a factory installed earlier stays in place.
      URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
        {
          public URLStreamHandler createURLStreamHandler(String protocol)
          {
            try
            {
              // Handlers are found through the service-provider registry. The first whose class
              // name ends in "<protocol>.Handler" is used, so the protocol "foo" matches
              // "x.foo.Handler". Returning null leaves the protocol to the JVM's normal handler
              // lookup.
              for (Iterator i = ServiceRegistry.lookupProviders(URLStreamHandler.class);
              i.hasNext(); )
              {
                URLStreamHandler handler = (URLStreamHandler) i.next();
                String name = protocol + ".Handler";

                if (handler.getClass().getName().endsWith(name))
                {
                  return handler;
                }
              }
            }
            catch (NoClassDefFoundError error)
            {
              // no provider lookup available
            }

            return null;
          }
        });
    }
    catch (Throwable t)
    { // java.lang.Error: UrlStreamHandlerFactory already defined
    }
  }
  
  /****************************************************************************
   * Remove the registry entry and check to see if we had the last nucleus
   * instance that needs stopping
   ***************************************************************************/
  public void destroy()
  {
    Nucleus toStop = null;
    
    // Unregistering the local Nucleus and decrementing the count share the lock used by init. The
    // last servlet to release the system Nucleus stops it, and the stop runs only after the lock
    // is released.
    synchronized (NUCLEUS_INIT_LOCK) {
      if (mLocalNucleus !=  null) {
        // remove the nucleus from the registry
        NucleusRegistry r = Nucleus.getNucleusRegistry();
        r.unregister(getServletContext().getServletContextName(), r.getKey());  
        mLocalNucleus = null;
      }
        
      if (mSystemNucleus != null)
      {
        // Check to see if we need to stop the system nucleus
        mSystemNucleus.setReferenceCount(mSystemNucleus.getReferenceCount() - 1);
        if (mSystemNucleus.getReferenceCount() <= 0) {
          toStop = mSystemNucleus;
        }
        // Both fields are cleared, so a second destroy() on this instance does not decrement the
        // count again.
        mSystemNucleus = null;
      }
    }
    try {
      ServletContextWebAppRegistry.unregister (getServletContext());
      
      if (toStop != null) {
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.154"));
        toStop.stopService();
      }
    } catch (ServiceException exc) {
      // A failure to stop is logged, not propagated.
      getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.155") + exc);
    }
  }

  //---------------------------------------------------------------------------
  /**
     Initialize a transaction manager for WebLogic through JNDI.
   
     @param pConfig Servlet config containing the the context.
  **/
  void initWebLogicTransactionManager (ServletConfig pConfig)
  {
    try
    {
      // The UserTransaction JNDI object is cast directly to TransactionManager. A null lookup
      // result leaves the static manager untouched.
      TransactionManager tm =
        (TransactionManager)
           ServletUtil.lookupInInitialContext(STD_USER_TRANSACTION_JNDI_NAME);
      if (tm != null) {
        // Set the JTS object to the instance of the transaction manager.
        StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
        mLog.info("Set TransactionManager to " + tm);
      }
    }
    catch (NamingException exc)
    {
      String errorMessage =
        NucleusServletResourceBundle.getString("NucleusServlet.213");
      getServletContext().
        log(MessageFormat.format(errorMessage,
                                 WEBLOGIC_TM_JNDI_NAME));
      mLog.error(errorMessage, exc);
      // After a naming failure, TxHelper's static getter is tried, and its result is installed
      // even when null.
      TransactionManager tm =
        invokeStaticTransactionManagerGetter
          (WEBLOGIC_MGR_CLASS_10_1, new String[]{WEBLOGIC_MGR_METHOD_10_1}, true);
      StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
    }
  }


  //---------------------------------------------------------------------------
  /**
     Get the TransactionManager object from a chain of getters, starting
     with a static getter of a non-initialized class.
     @param pClassName Name of the class.
     @param pGetterMethodNames Names of the getters to call in turn, each on
     the result of the previous one.
     @param pLogClassNotFoundError If true, auto log error if class not found.
     @return Transaction manager, or null if none.
  **/
  TransactionManager invokeStaticTransactionManagerGetter
    (String pClassName, String[] pGetterMethodNames,
     boolean pLogClassNotFoundError)
  {
    Method getTM = null;
    Class classCur = null;
    Object objCur = null;

    try
    {
      // Class.forName with initialize set to true runs the class's static initializers before any
      // getter is called. A missing class is logged only when pLogClassNotFoundError is set.
      classCur = Class.forName(pClassName, true,
        Thread.currentThread().getContextClassLoader());
    }
    catch (ClassNotFoundException exc)
    {
      if (pLogClassNotFoundError)
      {
        getServletContext().
          log(NucleusServletResourceBundle.getString("NucleusServlet.COULD_NOT_FIND_CLASS") +
            pClassName);
        mLog.error(NucleusServletResourceBundle.getString("NucleusServlet.COULD_NOT_FIND_CLASS") +
            pClassName);
      }
      return null;
    }
    // The first getter is looked up on the loaded class, and each later one on the runtime class
    // of the previous result. Static getters are invoked with no target. A null result ends the
    // chain early. A missing or failing getter is logged and null is returned.
    for (String strMethodCur : pGetterMethodNames) {
      try
      {
        getTM = classCur.getMethod(strMethodCur);
      }
      catch (NoSuchMethodException nsme)
      {
        String message =
          NucleusServletResourceBundle.getString("NucleusServlet.215");
        getServletContext().
          log(MessageFormat.format(message, classCur.getName(), strMethodCur));
        return null;
      }

      try
      {
        //  Test to see if we have a static method.
        if (Modifier.isStatic(getTM.getModifiers()))
          objCur = getTM.invoke(null);
        else
          objCur = getTM.invoke(objCur);
      }
      catch (IllegalAccessException exc)
      {
        String message =
          NucleusServletResourceBundle.getString("NucleusServlet.216");
        getServletContext().
          log(MessageFormat.format(message, classCur.getName(), strMethodCur));
        return null;
      }
      catch (InvocationTargetException exc)
      {
        String message =
          NucleusServletResourceBundle.getString("NucleusServlet.217");
        getServletContext().
          log(MessageFormat.format(message, classCur.getName(), strMethodCur));
        exc.printStackTrace();
        return null;
      }

      if (objCur == null)
      {
        break;
      }
      //  Set for next call.
      classCur = objCur.getClass();
    }

    if (objCur == null)
    {
      getServletContext().
        log(NucleusServletResourceBundle.getString("NucleusServlet.NULL_FOR_TM"));
    }

    //  Cast it.
    TransactionManager tm = (TransactionManager) objCur;

    // The final object must implement TransactionManager, or the cast just above throws
    // ClassCastException.
    return tm;
  }


  //---------------------------------------------------------------------------
  /**
     Initialize the JOTM transaction manager.
  **/
  void initJOTMTransactionManager
    (ServletConfig pConfig, boolean pLogClassNotFoundError)
  {
    TransactionManager tm = null;
    Class classFactory = null;
    Field fieldJotm = null;
    Object objJotm = null;
    // try the JOTM factory first
    try {
      // Tries, in order, the JOTM factory's static jotm field, then JNDI, then the static Current
      // getter. JNDI and the getter run only if nothing was found and no static manager is already
      // set.
      classFactory =
        Class.forName
          (JOTM_FACTORY_CLASS_214, true,
           Thread.currentThread().getContextClassLoader());
      if (classFactory != null) {
        fieldJotm = getDeclaredField(classFactory, JOTM_FACTORY_FIELD);
        if (fieldJotm != null) {
          // The static field is read with a null target.
          objJotm = fieldJotm.get(null);
          if (objJotm != null) {
            Method methodGetTm =
              objJotm.getClass().getMethod(JOTM_MGR_METHOD_214);
            tm = (TransactionManager) methodGetTm.invoke(objJotm);
            mLog.info("Found transaction manager " + tm);
          }
        }
      }
    } catch (Throwable e) {
      // Any failure in the factory attempt is logged, and the next technique is tried.
      mLog.error("Failed to load JOTM, classFactory = " + classFactory +
                       ", fieldJotm = " + fieldJotm + ", objJotm =" + objJotm +
                       ": " + e.getMessage(), e);
    }
    // now try JNDI and the static getter
    if (tm == null &&
        null == StaticTransactionManagerWrapper.
          getStaticTransactionManager()) {
      try {
        tm =
          (TransactionManager)
            ServletUtil.lookupInInitialContext(STD_USER_TRANSACTION_JNDI_NAME);
      } catch (NamingException exc) {
        
        String errorMessage =
          NucleusServletResourceBundle.getString("NucleusServlet.213");
        getServletContext().
          log(MessageFormat.format(errorMessage,
                                   STD_USER_TRANSACTION_JNDI_NAME));
        System.err.println(errorMessage);
      }

      // If we didn't have the transaction manager available through JNDI we
      // will try to get it through the static method.
      if (tm == null)
      {
        tm = invokeStaticTransactionManagerGetter(JOTM_MGR_CLASS_214,
          new String[]{JOTM_MGR_METHOD_214}, pLogClassNotFoundError);
      }
    }

    if (tm != null)
    {
      // Set the JTS object to the instance of the transaction manager.
      StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
    }
  }


  //---------------------------------------------------------------------------
  /**
     Initialize the Atomikos transaction manager.
  **/
  void initAtomikosTransactionManager
    (ServletConfig pConfig, boolean pLogClassNotFoundError)
  {
    TransactionManager tm = null;
    Object obj = null;
    Field fieldTm = null;
    String strField = "txmgr_";
    Method methodCheckSetup = null;
    String strCheckSetup = "checkSetup";

    try {

      // The JNDI UserTransaction is expected to hold the manager in its txmgr_ field. checkSetup()
      // is invoked first, reflectively and with access checks off, and the field is read
      // afterwards.
      obj =
        ServletUtil.
          lookupInInitialContext(STD_USER_TRANSACTION_JNDI_NAME);
      // The search includes superclasses, so a field inherited from a parent class is found.
      fieldTm = getDeclaredField(obj.getClass(), strField);
      if (fieldTm == null) {
        String errorMessage =
          "Failed to access field " + strField + " of returned object " + obj;
        getServletContext().log( errorMessage );
        System.err.println(errorMessage);
        return;
      }
      fieldTm.setAccessible(true);
      methodCheckSetup = getDeclaredMethod(obj.getClass(), strCheckSetup);
      if (methodCheckSetup == null)
      {
        String errorMessage =
          "Failed to access method " + strCheckSetup + " of returned object " + obj;
        getServletContext().log( errorMessage );
        System.err.println(errorMessage);
        return;
      }
      methodCheckSetup.setAccessible(true);
      mLog.info
        ("Invoking " + methodCheckSetup + " on " + obj);
      methodCheckSetup.invoke(obj);
      mLog.info
        ("Accessing Atomikos transaction manager, field " +
         fieldTm + " of object " + obj);
      tm =(TransactionManager) fieldTm.get(obj);
      mLog.info("Got Atomikos tm of " + tm);

      // Set the JTS object to the instance of the transaction manager.
      StaticTransactionManagerWrapper.setStaticTransactionManager(tm);

    } catch (NamingException exc) {
      
      // Naming errors are logged, and no manager is set.
      String errorMessage =
        NucleusServletResourceBundle.getString("NucleusServlet.213");
      getServletContext().
        log(MessageFormat.format(errorMessage,
                                 STD_USER_TRANSACTION_JNDI_NAME));
      mLog.error(errorMessage, exc);
    } catch (IllegalAccessException exc) {
      String errorMessage =
        "Failed to access field " + strField + " of returned object " + obj;
      getServletContext().log( errorMessage );
      mLog.error(errorMessage);
      exc.printStackTrace();
      return;
    } catch (InvocationTargetException exc) {
      String errorMessage =
        "Failed to access method " + strCheckSetup + " of returned object " + obj;
      getServletContext().log( errorMessage );
      mLog.error(errorMessage, exc);
      exc.printStackTrace();
      return;
    }
  }


  //---------------------------------------------------------------------------
  /**
     Initialize the BTM transaction manager, which has static getter method.
     
     @param pConfig Servlet config containing the the context.
     @param pLogClassNotFoundError Not used.
     @param pBtmMgrClass Class reference to the BTM transaction manager class.
  **/
  void initBtmTransactionManager
    (ServletConfig pConfig, Class pBtmMgrClass, boolean pLogClassNotFoundError)
  {
    TransactionManager tm = null;
    Object obj = null;
    String strGetTm = "getTransactionManager";
    try {
      Method methodGetTm =
          getDeclaredMethod(pBtmMgrClass, strGetTm);
      if (methodGetTm == null)
      {
        String errorMessage =
          "Failed to access method " + strGetTm + " of returned object " + obj;
        mLog.error( errorMessage );
        return;
      }
      mLog.info
        ("Invoking " + methodGetTm + " on " + obj);
      // obj is still null, so getTransactionManager is invoked as a static method.
      tm = (TransactionManager) methodGetTm.invoke(obj);
      mLog.info("Got BTM tm of " + tm);

      // Set the JTS object to the instance of the transaction manager.
      StaticTransactionManagerWrapper.setStaticTransactionManager(tm);

    } catch (IllegalAccessException exc) {
      String errorMessage =
        "Failed to access method " + strGetTm + " of class " + pBtmMgrClass;
      mLog.error( errorMessage );
      exc.printStackTrace();
      return;
    } catch (InvocationTargetException exc) {
      String errorMessage =
        "Failed to access method " + strGetTm + " of class " + pBtmMgrClass;
      mLog.error( errorMessage, exc );
      exc.printStackTrace();
      return;
    }
  }


  //---------------------------------------------------------------------------
  /**
     Initialize the transaction manager for JBoss.
   **/
  void initJBossTransactionManager (ServletConfig pConfig)
  {
    try
    {
      TransactionManager tm =
        (TransactionManager)
           ServletUtil.lookupInInitialContext(JBOSS_TM_JNDI_NAME);
      if (tm != null)
      {
        mLog.info("Found JBOSS TM from JNDI.");
        //Set the JTS object to the instance of the transaction manager.
        StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
        return;
      }
    }
    catch (NamingException e)
    {
      // carry on to the next technique
    }

    // Reached when the JNDI name is missing or bound to null. The getter's result is logged and
    // installed even when null.
    TransactionManager tm =
      invokeStaticTransactionManagerGetter
        (JBOSS_MGR_CLASS_3_2, new String[]{JBOSS_XACT_MGR_METHOD_3_2}, true);
    mLog.info("Found JBOSS TM from method " + tm);
    StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
  }

  /** Check for the appserver property of "websphere" in the environment, and if
      found look up the transaction manager and set the JTS interface with
      it.
    @param pConfig The servlet config.
    */
  void initWebsphereTransactionManager (ServletConfig pConfig)
  {
    String appServer =
      DynamoEnv.getProperty ("atg.dynamo.appserver");
    if (appServer != null) {
      // This is an exact, case-sensitive match. The 5.1 factory is tried before the 5.0 class, and
      // neither logs a missing class. A null result is logged and still installed.
      if (appServer.equals("websphere")) {
        TransactionManager tm = invokeStaticTransactionManagerGetter
               (IBM_XACT_MGR_CLASS_WAS_5_1, new String[]{IBM_XACT_MGR_METHOD_WAS_5_1}, false);
        if (tm == null)
        {
          // this wasn't 5.1, use 5.0 to get the transaction manager
          tm = invokeStaticTransactionManagerGetter
                 (IBM_XACT_MGR_CLASS_WAS_5_0, new String[]{IBM_XACT_MGR_METHOD_WAS_5_0}, false);
        }

        if (tm == null)
        {
          getServletContext().log (
            NucleusServletResourceBundle.getString("NucleusServlet.167") +
            NucleusServletResourceBundle.getString("NucleusServlet.168") +
            NucleusServletResourceBundle.getString("NucleusServlet.169") +
            NucleusServletResourceBundle.getString("NucleusServlet.170") +
            NucleusServletResourceBundle.getString("NucleusServlet.171") +
            NucleusServletResourceBundle.getString("NucleusServlet.172"));
        }

        // Set the JTS object to the instance of the transaction manager.
        StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
      }
    }
  }

  /**
   * Returns the WebAppConfigPath which is the config path of the modules
   * of this web app.
   */
  public String getWebAppConfigPath()
  {
    return mWebAppConfigPath;
  }

  /**
   * Sets the WebAppConfigPath.
   */
  public void setWebAppConfigPath(String pWebAppConfigPath)
  {
    mWebAppConfigPath = pWebAppConfigPath;
  }

  /**
   * Returns the fully qualified path to the specified (URI) servlet resource.
   */
  protected String getServletResourceAsPath(ServletContext pServletContext,
                                            String pUri)
                                              throws ServletException {
    return getServletResourceAsPath(pServletContext, pUri, false);
  }

  /**
   * Returns the fully qualified path to the specified (URI) servlet resource.
   */
  protected String getServletResourceAsPath(ServletContext pServletContext,
                                            String pUri,
                                            boolean pRequired)
                                              throws ServletException
  {
    String result = null;

    // The container's real path is preferred. Otherwise only a file: resource URL yields a path,
    // so resources that are not plain files give null. When pRequired is set, a null result or a
    // path that does not exist throws ServletException naming the URI.
    if (pServletContext.getRealPath(pUri) != null) {
      result = pServletContext.getRealPath(pUri);

    } else {
      URL resourceUrl = null;

      try {
        resourceUrl = pServletContext.getResource(pUri);

      } catch (MalformedURLException malex) {
        pServletContext.log(NucleusServletResourceBundle.getString("NucleusServlet.183") + pUri);
        resourceUrl = null;
      }

      // Extract the path from the URL
      if (resourceUrl != null && resourceUrl.toString().toLowerCase().startsWith("file:")) {
        result = resourceUrl.getPath();
      } else {
        result = null;
      }
    }

    if (pRequired) {
      if (result == null || (!new File(result).exists())) {
        throw new ServletException(MessageFormat.format(NucleusServletResourceBundle.getString("NucleusServlet.cantResolveURI"),
                                                        new Object[] { pUri, result }));
      }
    }
    return result;
  }

  protected String getAppServerModule( ServletConfig pConfig, String serverInfo ) {
    // The app server specific module that is added to the modules
    // used to start Nucleus.
    String appServerModule = "DafEar.JBoss";
    // Unrecognised server info is logged and mapped to DafEar.JBoss. JBoss 5 and 6 also set flags
    // in ServletUtil that initBigEarNucleus reads later. The JBoss 4.2 prefix is compared against
    // the lower-cased info. serverInfo must not be null.
    if (serverInfo.startsWith(DynamoServerLauncher.WEBLOGIC_SERVER_INFO))
      appServerModule = "DafEar.WebLogic";
    else if (serverInfo.startsWith(DynamoServerLauncher.WEBSPHERE_SERVER_INFO))
      appServerModule = "DafEar.WebSphere";
    else if (serverInfo.startsWith(DynamoServerLauncher.APACHE_TOMCAT_SERVER_INFO))
      appServerModule = "DafEar.Tomcat";
    else if (serverInfo.toLowerCase().startsWith(DynamoServerLauncher.JBOSS42_WEB_CONTAINER_SERVER_INFO))
      appServerModule = "DafEar.JBoss";
    else if( serverInfo.startsWith(DynamoServerLauncher.JBOSS6_WEB_CONTAINER_SERVER_INFO) ) {
      appServerModule = "DafEar.JBoss";
      ServletUtil.setIsJBoss6( true );
    } else if( serverInfo.startsWith(DynamoServerLauncher.JBOSS5_WEB_CONTAINER_SERVER_INFO) ) {
      appServerModule = "DafEar.JBoss";
      ServletUtil.setIsJBoss5( true );
    } else {
      pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.188") + serverInfo);
    }
    return appServerModule;
  }

  /**
   * Initializes the AppLauncher using the argumented boostrapServletContext
   * and the argumented modules string. A NucleusServletAppModuleManager is
   * used to resolve file paths, unless atg.dynamo.use-install is true, in
   * which case a MultiInstallLocalAppModuleManager will be used.
   * @param pBootstrapServletContext
   * @param pModules the list of modules to initialize
   * @return the AppLauncher that is created
   */
  protected AppLauncher initializeAppLauncher( ServletContext pBootstrapServletContext, String pModules )
  throws ServletException
  {
    AppLauncher launcher = null;
    try {
      AppModuleManager modMgr = null;
      if( (DynamoEnv.getProperty("atg.dynamo.use-install") != null) &&
        (Boolean.valueOf(DynamoEnv.getProperty("atg.dynamo.use-install")).booleanValue()) ) {
        String dynamoRootStr = DynamoEnv.getProperty("atg.dynamo.root");
        if (dynamoRootStr == null) {
          throw (new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.192") +
          NucleusServletResourceBundle.getString("NucleusServlet.193") +
          NucleusServletResourceBundle.getString("NucleusServlet.194") +
          NucleusServletResourceBundle.getString("NucleusServlet.195")));
        }
        File dynamoRootFile = new File(dynamoRootStr);
        modMgr =
          new MultiInstallLocalAppModuleManager(dynamoRootStr, dynamoRootFile, pModules);
      } else {
        modMgr = new NucleusServletAppModuleManager( pBootstrapServletContext );
      }
      // Initialize the launcher to make sure everything is there.
      launcher = AppLauncher.getLauncher( modMgr, pModules );
    }
    catch (AppLauncherException appex) {
      getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.196") + appex.getMessage());
      throw (new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.197")
        + appex.getMessage(), appex));
    }

    // The new launcher is installed as the system launcher before it is returned.
    AppLauncher.setSystemAppLauncher( launcher );
    return launcher;
  }

  /**
   * Initializes the Dynamo J2EE server's data directory.
   * @param pModules
   * @param pSystemLauncher
   * @param pServletContext
   * @throws ServletException
   */
  protected void initializeDataDir( String pModules, AppLauncher pSystemLauncher, ServletContext pServletContext )
  throws ServletException
  {
    
    // A recorded license failure aborts before any directory is created.
    if (Nucleus.getLicenseFailureException() != null) {
      throw new ServletException(Nucleus.getLicenseFailureException().getMessage());
    }

    // Dev mode works against the installation and uses no data dir.
    if( (DynamoEnv.getProperty("atg.dynamo.use-install") != null) &&
        (Boolean.valueOf(DynamoEnv.getProperty("atg.dynamo.use-install")).booleanValue()) ) {
      return;
    }

    // The default "ATG-Data" is relative, so java.io.File resolves it against the server process's
    // working directory.
    String dataDirPath = "ATG-Data";
    
    if (DynamoEnv.getProperty("atg.dynamo.data-dir") != null)
    {
      dataDirPath = DynamoEnv.getProperty("atg.dynamo.data-dir");
    }

    File dataDirFile = new File(dataDirPath);

    // Always set the data directory property
    DynamoEnv.setDataDir(dataDirFile);

    dataDirFile.mkdirs();

    // Always verify the necessary directories
    createDataDirDirs( dataDirFile, pServletContext );
    DynamoEnv.setDataDir(dataDirFile);
  }

  public void createDataDirDirs( File pDataDirFile, ServletContext pContext )
  throws ServletException
  {
    // Create these data directories.
    String[] sDataDirDirs = new String[] { "localconfig",
      "logs" + File.separatorChar + "archives",
      "pagebuild",
      "data" };

    // These directories will be under the datadir root and the datadir
    // server root
    for (int i = 0; i < sDataDirDirs.length; i++) {
      // Every run creates localconfig, logs/archives, pagebuild and data. It also rewrites
      // CONFIG.properties in localconfig with the given layer name.
      File newDir = new File(pDataDirFile, sDataDirDirs[i]);
      newDir.mkdirs();

      // If this is localconfig, put a default config.properties file in there.
      if (sDataDirDirs[i].equals("localconfig"))
      {
        createLocalconfigConfigProps(newDir,
               NucleusServletResourceBundle.getString("NucleusServlet.209"));
      }
    }

    // Copy over the contents of the WEB-INF/ATG-INF/data directory into
    // the data-dir data directory
    String earDataDirectoryPath =
             getServletResourceAsPath(pContext, BIG_EAR_DATA_DIR_PATH);
    File earDataDirectory = null;

    if (earDataDirectoryPath != null) {
      earDataDirectory = new File(earDataDirectoryPath);

      if (earDataDirectory.exists()) {
        try {
          // For each file in the EAR data directory, it is copied in its own way
          // to the data-dir, if one does not already exist.
          File[] dataFiles = earDataDirectory.listFiles();

          for (int i = 0; i < dataFiles.length; i++) {
            File targetFile = new File(pDataDirFile, dataFiles[i].getName());
            // Entries from WEB-INF/ATG-INF/data are copied only when the target name is absent, so
            // files already in the data dir survive redeploys.
            if (!targetFile.exists()) {
              if (dataFiles[i].isFile()) {
                JarUtils.copy(dataFiles[i], targetFile, false,false);
              } else if (dataFiles[i].isDirectory()) {
                JarUtils.copyDirContents(dataFiles[i], targetFile, false, false);
              }
            }
          }
        } catch (IOException exc) {
          throw new ServletException(exc);
        }
      }
    }

    // The same layout and copy are repeated under servers/<name> when a big-EAR server name is
    // set.
    if (DynamoEnv.getBigEarServerName() != null)
    {
      // This is associated with a server
      File serverDir = new File(pDataDirFile, "servers" + File.separator +
                                DynamoEnv.getBigEarServerName());

      // And create the other directories under the server directory
      for (int i = 0; i < sDataDirDirs.length; i++) {
        File newDir = new File(serverDir, sDataDirDirs[i]);
        newDir.mkdirs();

        // If this is localconfig, put a default config.properties file in there.
        if (sDataDirDirs[i].equals("localconfig"))
        {
          createLocalconfigConfigProps(newDir,
               NucleusServletResourceBundle.getString("NucleusServlet.212") +
               DynamoEnv.getBigEarServerName());
        }
      }

      // Copy over the contents of the WEB-INF/ATG-INF/data directory
      // into the data-dir server-specific data directory
      if (earDataDirectoryPath != null) {
        earDataDirectory = new File(earDataDirectoryPath);

        if (earDataDirectory.exists()) {
          try {
            // For each file in the EAR data directory, it is copied in its own way
            // to the data-dir, if one does not already exist.
            File[] dataFiles = earDataDirectory.listFiles();

            for (int i = 0; i < dataFiles.length; i++) {
              File targetFile = new File(serverDir, dataFiles[i].getName());
              if (!targetFile.exists()) {
                if (dataFiles[i].isFile()) {
                  JarUtils.copy(dataFiles[i], targetFile, false, false);
                } else if (dataFiles[i].isDirectory()) {
                  JarUtils.copyDirContents(dataFiles[i], targetFile, false, false);
                }
              }
            }
          } catch (IOException exc) {
            throw new ServletException(exc);
          }
        }
      }
    }
  }

  /**
   * Creates a CONFIG.properties file in the given localconfig directory
   * with the following set of properties:
   *
   *   name -- the name of the configuration layer
   *   defaultForUpdates - set to true
   */
  void createLocalconfigConfigProps(File pLocalConfigDirFile, String pConfigLayerName)
  {
    try
    {
      File configPropsFile = new File(pLocalConfigDirFile, "CONFIG.properties");
      // FileOutputStream truncates, so an existing CONFIG.properties is replaced on every call.
      // Write failures are logged to the servlet context and not thrown.
      OutputStream fout = new FileOutputStream(configPropsFile);
      try
      {
        Properties pp = new Properties();
        pp.put("name", pConfigLayerName);
        pp.put("defaultForUpdates", "true");
        pp.store(fout, null);
      }
      finally
      {
        fout.close();
      }
    }
    catch (IOException exc)
    {
      getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.cantCreateConfigProps") +
                              pLocalConfigDirFile, exc);
    }
  }

  //---------------------------------------------------------------------------
  /**
     Returns a named field if it is declared in the argumented clazz parameter
     or any one of its super-classes.
   **/
  private Field getDeclaredField(Class pClass, String pFieldName) {
    // Returns the first match by name, searching the class before its superclasses, at any access
    // level.
    Field[] fields = pClass.getDeclaredFields();

    for (int i = 0; i < fields.length; i++) {
      if (pFieldName.equals(fields[i].getName())) {
        return fields[i];
      }
    }

    if (pClass.getSuperclass() != null) {
      return getDeclaredField(pClass.getSuperclass(), pFieldName);
    } else {
      return null;
    }
  }

  //---------------------------------------------------------------------------
  /**
     Returns a named method if it is declared in the argumented clazz parameter
     or any one of its super-classes.
   **/
  private Method getDeclaredMethod(Class pClass, String pMethodName) {
    // Matches by name only, ignoring parameters. With overloads, the method returned depends on
    // getDeclaredMethods order, which Java does not specify.
    Method[] methods = pClass.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      if (pMethodName.equals(methods[i].getName())) {
        return methods[i];
      }
    }

    if (pClass.getSuperclass() != null) {
      return getDeclaredMethod(pClass.getSuperclass(), pMethodName);
    } else {
      return null;
    }
  }
}
