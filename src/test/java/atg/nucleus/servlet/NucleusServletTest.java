/*
 * Tests NucleusServlet in embedded Tomcat. Starting the web application binds the global Nucleus
 * and its first pipeline servlet to the servlet context, and the component browser under /nucleus
 * either shows components or refuses. A web application naming its own modules gets a spawned
 * Nucleus that shares the system's components. Nucleus counts the web applications using it and
 * stops with the last one, and a WebSphere transaction manager lookup that finds nothing is logged
 * without stopping the start. start builds the dyn web application at the root with the given
 * NucleusServlet init parameters and starts Tomcat at once.
 */
package atg.nucleus.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import atg.WebAppTestSupport;
import atg.dtm.StaticTransactionManagerWrapper;
import atg.nucleus.Nucleus;
import atg.servlet.pipeline.HeadPipelineServlet;

import java.io.File;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.junit.Test;

public class NucleusServletTest extends WebAppTestSupport {

  static final String HANDLER = "/atg/dynamo/servlet/dafpipeline/DynamoHandler";

  ServletContext start(String... pInitParams) throws Exception {
    newTomcat();
    Context context = addWebApp("", webApp("dyn"), pInitParams);
    mTomcat.start();
    return context.getServletContext();
  }

  @Test
  public void startBindsTheGlobalNucleusToTheContext() throws Exception {
    ServletContext context = start();
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    assertNotNull(nucleus);
    assertSame(nucleus, context.getAttribute("atg.nucleus"));
    assertTrue(context.getAttribute("atg.servlet.startRequestServlet") instanceof HeadPipelineServlet);
    assertEquals(HANDLER, context.getAttribute("atg.servlet.startRequestServletName"));
    // One reference for each web application using this Nucleus; only the root application runs
    // here.
    assertEquals(1, nucleus.getReferenceCount());
    // The config path comes from the system property set in the shared static block.
    assertTrue(LOG.toString().contains("configpath='" + new File("stubs/config").getAbsolutePath() + "'"));
  }

  @Test
  public void componentBrowserShowsTheComponent() throws Exception {
    start();
    Answer answer = get("/nucleus" + HANDLER);
    assertEquals(200, answer.status);
    assertTrue(answer.body, answer.body.contains("<h1>" + HANDLER + "</h1>"));
    assertTrue(answer.body.contains("class atg.servlet.pipeline.HeadPipelineServlet"));
    // An unknown component path answers 404 rather than an empty page.
    assertEquals(404, get("/nucleus/no/Such").status);
  }

  @Test
  public void browserDisabledOrNucleusNotRunning() throws Exception {
    start("enableComponentBrowser", "false");
    assertTrue(get("/nucleus" + HANDLER).body.contains("The component browser is disabled."));
    // Stopped so the second start runs on a fresh Tomcat.
    stopTomcats();

    start("enableComponentBrowser", "maybe");
    assertTrue(LOG.toString().contains(
      "NucleusServlet: an init parameter has a bad value: atg.core.exception.BadValueException: " +
      "Bad value 'maybe' for the boolean property enableComponentBrowser"));
    // The bad value stops the start, so no global Nucleus exists and the browser reports it.
    assertNull(Nucleus.getGlobalNucleus());
    assertTrue(get("/nucleus" + HANDLER).body.contains("Nucleus is not running."));
  }

  @Test
  public void webAppModulesGetASpawnedNucleus() throws Exception {
    // The root from which the Shop module is read.
    System.setProperty("atg.dynamo.root", new File("src/test/resources/modules").getAbsolutePath());
    newTomcat();
    addWebApp("", webApp("dyn"));
    Context shop = addWebApp("/shop", webApp("shop"));
    // The context parameter names the web application's own modules, which gives the shop its own
    // spawned Nucleus.
    shop.addParameter("atg.webapp.modules", "Shop");
    mTomcat.start();

    Nucleus system = Nucleus.getGlobalNucleus();
    Nucleus local = (Nucleus) shop.getServletContext().getAttribute("atg.nucleus");
    assertNotSame(system, local);
    // The Shop module's component resolves only in the spawned Nucleus, not in the system one.
    assertTrue(local.resolveName("/shop/Cart") instanceof HashMap);
    assertNull(system.resolveName("/shop/Cart"));
    // Components of the system Nucleus resolve to the same instance through the spawned one.
    assertSame(system.resolveName(HANDLER), local.resolveName(HANDLER));
    // Both the root and the shop web applications hold a reference to the system Nucleus.
    assertEquals(2, system.getReferenceCount());
  }

  @Test
  public void lastWebAppToStopStopsNucleus() throws Exception {
    newTomcat();
    addWebApp("", webApp("dyn"));
    Context other = addWebApp("/other", webApp("other"));
    mTomcat.start();
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    assertEquals(2, nucleus.getReferenceCount());

    // Stopping one of two web applications only drops the count from 2 to 1 and keeps Nucleus
    // running.
    other.stop();
    assertSame(nucleus, Nucleus.getGlobalNucleus());
    assertEquals(1, nucleus.getReferenceCount());
    // Stopping Tomcat stops the last web application, which stops Nucleus and clears the global
    // reference.
    mTomcat.stop();
    assertNull(Nucleus.getGlobalNucleus());
  }

  @Test
  public void websphereTransactionManagerLookupFindsNone() throws Exception {
    // Cleared in finally so that a failing start cannot leave later tests on the WebSphere lookup.
    System.setProperty("atg.dynamo.appserver", "websphere");
    try {
      start();
    }
    finally {
      System.clearProperty("atg.dynamo.appserver");
    }
    assertTrue(LOG.toString().contains("Cannot find the WebSphere transaction manager: neither " +
      "com.ibm.ws.Transaction.TransactionManagerFactory.getTransactionManager() nor " +
      "com.ibm.ejs.jts.jta.JTSXA.instance() returned one."));
    assertNull(StaticTransactionManagerWrapper.getStaticTransactionManager());
    // No transaction manager was found, yet Nucleus still started.
    assertNotNull(Nucleus.getGlobalNucleus());
  }
}
