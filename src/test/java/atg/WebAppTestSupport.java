package atg;

import atg.applauncher.core.util.JarUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;

/**
 * Runs the real web application (src/main/webapp) in embedded Tomcat and
 * keeps every log record of the JVM.
 */
public abstract class WebAppTestSupport {

  /** Every message logged in this JVM, one a line */
  protected static final StringBuffer LOG = new StringBuffer();

  static {
    // The handler sits on the root logger, so it sees every record that propagates to it. LOG is a
    // StringBuffer because Tomcat's request threads append while the test thread reads. It is
    // never cleared, so tests search it or take the part after a saved length.
    Logger.getLogger("").addHandler(new Handler() {
      public void publish(LogRecord pRecord) {
        LOG.append(pRecord.getMessage())
           .append(pRecord.getThrown() == null ? "" : " " + pRecord.getThrown()).append('\n');
      }
      public void flush() {}
      public void close() {}
    });
    // These run once, before any test. PageFilterTest extends the config path and sets it back
    // after each test.
    System.setProperty("atg.dynamo.configpath", new File("stubs/config").getAbsolutePath());
    System.setProperty("atg.dynamo.modules", "DAS");
    System.setProperty("atg.dynamo.server.home", new File("target/server").getAbsolutePath());
  }

  protected final List<Tomcat> mTomcats = new ArrayList<Tomcat>();
  protected Tomcat mTomcat;

  /** The parent class loader of the web applications added, if not null */
  protected ClassLoader mParentClassLoader;

  /** Makes a Tomcat on a free port, with one request thread */
  protected Tomcat newTomcat() {
    mTomcat = new Tomcat();
    // Port 0 lets the system pick a free port; send reads the real one from getLocalPort.
    mTomcat.setPort(0);
    mTomcat.setBaseDir(new File("target/test-tomcat").getAbsolutePath());
    // With one request thread, all requests of a test run on the same thread. The leaked-request
    // test relies on this: what one request leaves on the thread, the next one sees.
    mTomcat.getConnector().setAttribute("maxThreads", "1");
    mTomcats.add(mTomcat);
    return mTomcat;
  }

  @After
  public void stopTomcats() throws Exception {
    // This stops every Tomcat made by newTomcat, not only mTomcat. Tests also call it mid-way, so
    // the list is cleared and @After finds nothing left to stop.
    for (Tomcat tomcat : mTomcats) {
      tomcat.stop();
      tomcat.destroy();
    }
    mTomcats.clear();
  }

  /**
   * Copies the real web application, then each test data folder of
   * src/test/resources over it, to target/webapps/NAME.
   */
  protected static File webApp(String pName, String... pTestData) throws IOException {
    File target = new File("target/webapps", pName).getAbsoluteFile();
    JarUtils.copyDirContents(new File("src/main/webapp"), target, true, false);
    for (String dir : pTestData)
      JarUtils.copyDirContents(new File("src/test/resources", dir), target, true, false);
    return target;
  }

  /** Writes a file, making its folders */
  protected static void write(File pRoot, String pPath, String pText) throws IOException {
    File file = new File(pRoot, pPath);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), pText.getBytes("UTF-8"));
  }

  /**
   * Adds the web application at the path, giving NucleusServlet the init
   * parameters (name, value, ...).
   */
  protected Context addWebApp(String pPath, File pDocBase, final String... pNucleusInitParams) {
    final StandardContext context = new StandardContext();
    context.setPath(pPath);
    context.setDocBase(pDocBase.getAbsolutePath());
    ContextConfig config = new ContextConfig();
    // Without the container's default web.xml, only the application's own web.xml declares
    // servlets and mappings.
    config.setDefaultWebXml(Constants.NoDefaultWebXml);
    context.addLifecycleListener(config);
    // a big EAR may look for its bootstrap web application
    context.setCrossContext(true);
    if (mParentClassLoader != null)
      context.setParentClassLoader(mParentClassLoader);
    // This is added after ContextConfig, so on CONFIGURE_START the web.xml has already been read
    // and NucleusServlet exists. Parameters added here come before the servlet is initialised.
    context.addLifecycleListener(pEvent -> {
      if (Lifecycle.CONFIGURE_START_EVENT.equals(pEvent.getType())) {
        Wrapper nucleus = (Wrapper) context.findChild("NucleusServlet");
        // The parameters must come in name-value pairs. With none, a missing NucleusServlet is
        // never touched.
        for (int i = 0; i < pNucleusInitParams.length; i += 2)
          nucleus.addInitParameter(pNucleusInitParams[i], pNucleusInitParams[i + 1]);
      }
    });
    // On a started host, addChild starts the context at once. The big EAR tests rely on this.
    mTomcat.getHost().addChild(context);
    return context;
  }

  /**
   * Lays out the big EAR folder WEB-INF/ATG-INF in the web application: its
   * dynamo.env, and the manifest of each module (name, main attributes).
   */
  protected static void atgInf(File pWebApp, String pDynamoEnv, String... pModules) throws IOException {
    write(pWebApp, "WEB-INF/ATG-INF/dynamo.env", pDynamoEnv);
    for (int i = 0; i < pModules.length; i += 2)
      write(pWebApp, "WEB-INF/ATG-INF/" + pModules[i].replace('.', '/') + "/META-INF/MANIFEST.MF",
            "Manifest-Version: 1.0\n" + pModules[i + 1]);
  }

  /**
   * Returns a class loader showing atg.dafear.DafEarSentinelClass, which
   * marks a big EAR, compiled into target/sentinel.
   */
  protected static ClassLoader bigEarClassLoader() throws IOException {
    File dir = new File("target/sentinel");
    write(dir, "atg/dafear/DafEarSentinelClass.java",
          "package atg.dafear; public class DafEarSentinelClass {}");
    // With null streams the compiler uses the standard ones. The class file lands next to its
    // source, which is the folder the loader shows.
    ToolProvider.getSystemJavaCompiler().run(null, null, null,
      new File(dir, "atg/dafear/DafEarSentinelClass.java").getPath());
    // The test loader is the parent, so the application still sees every other class.
    return new URLClassLoader(new URL[] { dir.toURI().toURL() },
                              WebAppTestSupport.class.getClassLoader());
  }

  /** The answer to a request: status, content type and body */
  protected static class Answer {
    public int status;
    public String type;
    public String body;
    public String cookie;
  }

  /** Sends a request to the last Tomcat started, with the cookie if not null */
  protected Answer send(String pMethod, String pPath, String pCookie) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)
      new URL("http://localhost:" + mTomcat.getConnector().getLocalPort() + pPath).openConnection();
    connection.setRequestMethod(pMethod);
    if (pCookie != null)
      connection.setRequestProperty("Cookie", pCookie);
    Answer answer = new Answer();
    answer.status = connection.getResponseCode();
    answer.type = connection.getContentType();
    answer.cookie = connection.getHeaderField("Set-Cookie");
    // For a status of 400 or more, getInputStream throws, so the error stream is read instead. It
    // may be null, which leaves the body empty.
    try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while (in != null && (b = in.read()) != -1)
        bytes.write(b);
      // ISO-8859-1 maps each byte to one char, so a body compares byte for byte with a file read
      // the same way.
      answer.body = bytes.toString("ISO-8859-1");
    }
    return answer;
  }

  protected Answer get(String pPath) throws IOException
    { return send("GET", pPath, null); }
}
