package atg.filter.dspjsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.WebAppTestSupport;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.servlet.pipeline.HeadPipelineServlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;

public class PageFilterTest extends WebAppTestSupport {

  /**
   * Component path of the first pipeline servlet; the probe includes it through /nucleus to reach
   * the component browser page.
   */
  static final String HANDLER = "/atg/dynamo/servlet/dafpipeline/DynamoHandler";

  /** Shows what the target of a request sees */
  public static class Probe extends HttpServlet {
    protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws ServletException, IOException
    {
      // With ?include the probe writes nothing itself and hands the request to the component
      // browser page of the handler.
      if (pRequest.getParameter("include") != null) {
        pRequest.getRequestDispatcher("/nucleus" + HANDLER).include(pRequest, pResponse);
        return;
      }
      // The path info check stops the forward from looping: /probe has no path info, but
      // /probe/target has, so the forwarded request falls through to the print below.
      if (pRequest.getParameter("forward") != null && pRequest.getPathInfo() == null) {
        pRequest.getRequestDispatcher("/probe/target").forward(pRequest, pResponse);
        return;
      }
      // dynamo is true only when the attribute holds a DynamoHttpServletRequest that is also the
      // thread's current request; pipeline is the name TestPipeline stored, and it stays null when
      // the test config layer is off.
      Object request = pRequest.getAttribute("atg.servlet.request");
      pResponse.getWriter().print("dynamo=" + (request instanceof DynamoHttpServletRequest &&
                                               request == ServletUtil.getCurrentRequest()) +
        " restore=" + pRequest.getSession().getAttribute(ServletUtil.SESSION_NEEDS_RESTORE) +
        " pipeline=" + pRequest.getAttribute("test.pipeline"));
    }
  }

  /**
   * Runs before PageFilter: on a forward it asks for the pipeline's tail as
   * ATG's ForwardFilter does; afterwards it notes what the request kept.
   */
  public static class Outer implements Filter {
    /**
     * Static so that the test can read it after the answer has come back; it holds the enabled
     * flag, the top-level attribute and the current request, in that order.
     */
    static String sAfter;

    public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain)
      throws IOException, ServletException
    {
      if (pRequest.getDispatcherType() == DispatcherType.FORWARD) {
        pRequest.setAttribute("atg.servlet.ForwardFilter.EnablePageFilterAfterForward", Boolean.TRUE);
        pRequest.setAttribute(ServletUtil.PAGE_FILTER_CHAIN_ATTRIBUTE, pChain);
      }
      pChain.doFilter(pRequest, pResponse);
      // Only the REQUEST pass records, so the inner pass of a forward cannot overwrite the value;
      // "null null null" in the first test shows that PageFilter cleared all three.
      if (pRequest.getDispatcherType() == DispatcherType.REQUEST)
        sAfter = pRequest.getAttribute("atg.PageFilter.enabled") + " " +
          pRequest.getAttribute(PageFilter.ATTR_TOP_LEVEL) + " " + ServletUtil.getCurrentRequest();
    }

    public void init(FilterConfig pConfig) {}
    public void destroy() {}
  }

  /** A pipeline servlet named in the test config layer */
  public static class TestPipeline extends HeadPipelineServlet {
    /**
     * Set from the component's properties in the test config layer; the forward test expects it to
     * be tail.
     */
    String mName;

    public void setName(String pName)
      { mName = pName; }

    /**
     * Returning true ends the request with the pre-session text; without the preSession parameter
     * it returns false and the pipeline goes on.
     */
    public boolean invokePreSessionServlet(HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws IOException
    {
      if (pRequest.getParameter("preSession") == null)
        return false;
      pResponse.getWriter().print("pre-session");
      return true;
    }

    public void service(ServletRequest pRequest, ServletResponse pResponse)
      throws ServletException, IOException
    {
      // Stored before the rest of the pipeline runs, so the probe can print which pipeline servlet
      // handled the request.
      pRequest.setAttribute("test.pipeline", mName);
      super.service(pRequest, pResponse);
    }
  }

  /** Leaves a current request on its thread */
  public static class Leak extends HttpServlet {
    protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse) {
      // The request is set and never cleared, and because newTomcat gives one request thread, the
      // next request finds it still on that thread.
      ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(pRequest, pResponse));
    }
  }

  /**
   * Appends the test pipeline folder to the config path when asked, builds the dyn web application
   * at the root with the NucleusServlet init parameters, maps the probe and adds Outer.
   */
  Context start(boolean pTestPipeline, String... pInitParams) throws Exception {
    if (pTestPipeline)
      System.setProperty("atg.dynamo.configpath", System.getProperty("atg.dynamo.configpath") +
        File.pathSeparator + new File("src/test/resources/pipeline").getAbsolutePath());
    newTomcat();
    Context context = addWebApp("", webApp("dyn"), pInitParams);
    Tomcat.addServlet(context, "probe", new Probe());
    context.addServletMapping("/probe/*", "probe");
    FilterDef outer = new FilterDef();
    outer.setFilterName("outer");
    outer.setFilterClass(Outer.class.getName());
    context.addFilterDef(outer);
    FilterMap map = new FilterMap();
    map.setFilterName("outer");
    map.addURLPattern("/*");
    map.setDispatcher("REQUEST");
    map.setDispatcher("FORWARD");
    // Placing the map before those of web.xml makes Outer wrap PageFilter, so it sees the request
    // both before and after the filter.
    context.addFilterMapBefore(map);
    return context;
  }

  @After
  public void resetConfigPath() {
    // Tests run in one JVM and read this property, so the value appended by start(true) must not
    // leak into the next test.
    System.setProperty("atg.dynamo.configpath", new File("stubs/config").getAbsolutePath());
  }

  @Test
  public void requestRunsThroughThePipeline() throws Exception {
    start(false);
    mTomcat.start();
    Answer first = get("/probe");
    // This is the first request of a new session, so restore is true because the session did not
    // hold its name context yet.
    assertEquals("dynamo=true restore=true pipeline=null", first.body);
    assertEquals("null null null", Outer.sAfter);
    // Sending back only the name=value part of Set-Cookie reuses the session, which now holds its
    // context, so restore turns false.
    Answer second = send("GET", "/probe", first.cookie.split(";")[0]);
    assertEquals("dynamo=true restore=false pipeline=null", second.body);
    assertFalse(LOG.toString().contains("was left as the current request"));
  }

  @Test
  public void includeForwardAndPreSessionBranches() throws Exception {
    start(true);
    mTomcat.start();
    // an include keeps the including request's path info: the browser shows the root
    assertTrue(get("/probe?include").body.contains("<p>class atg.nucleus.Nucleus</p>"));
    // On the forward, Outer asked for the pipeline's tail, so the TestPipeline named tail ran on
    // the forwarded request.
    assertEquals("dynamo=true restore=true pipeline=tail", get("/probe?forward").body);
    assertEquals("pre-session", get("/probe?preSession").body);
  }

  @Test
  public void leakedCurrentRequestIsReportedAndCleared() throws Exception {
    start(false);
    // A second context on the same Tomcat, and therefore on the same single request thread as the
    // probe.
    Context leak = mTomcat.addContext("/leak", new File("target").getAbsolutePath());
    Tomcat.addServlet(leak, "leak", new Leak());
    leak.addServletMapping("/*", "leak");
    mTomcat.start();
    get("/leak");
    // The leaked request is reported and cleared first, and the probe request still gets its own
    // Dynamo request as the current one.
    assertEquals("dynamo=true restore=true pipeline=null", get("/probe").body);
    assertTrue(LOG.toString().contains("*** ServletUtil: a request was left as the current request"));
  }

  @Test
  public void errorsAndDebug() throws Exception {
    // A start servlet path that names no component leaves no first pipeline servlet, so the
    // request fails with 500; the context parameter turns on PageFilter's debug lines.
    start(false, "startRequestServletPath", "/no/Such").addParameter(PageFilter.DEBUG_ATTRIBUTE, "true");
    mTomcat.start();
    assertEquals(500, get("/probe").status);
    assertTrue(LOG.toString().contains("The first pipeline servlet has not been defined."));
    assertTrue(LOG.toString().contains("**** debug PageFilter ["));
    // Stopped here so that the second start gets a fresh Tomcat; the @After stops whatever is
    // left.
    stopTomcats();

    start(false, "enableComponentBrowser", "maybe");
    mTomcat.start();
    // A bad boolean init parameter keeps Nucleus from starting, so the filter lets the request
    // through with no Dynamo request and no restore flag in the session.
    assertEquals("dynamo=false restore=null pipeline=null", get("/probe").body);
    assertTrue(LOG.toString().contains("Nucleus has not yet been started."));
  }
}
