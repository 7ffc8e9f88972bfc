/*
 * Starts a big EAR web application whose modules live in a bootstrap web application at /dyn, then
 * checks what the start prepares before the licence check refuses it. Those checks are that the
 * module's initializer runs once, a Bitronix transaction manager is set, the data folder is seeded
 * for both home and server, and the config path is built in a fixed order. The /dyn context must
 * be running, and cross-context lookups are enabled, before the big EAR app is added, since its
 * ATG-INF layout is read from there. A second start afterwards is refused for want of a licence.
 */
package atg.nucleus.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.WebAppTestSupport;
import atg.applauncher.initializer.Initializer;
import atg.dtm.StaticTransactionManagerWrapper;
import atg.nucleus.Nucleus;

import bitronix.tm.BitronixTransactionManager;

import java.io.File;

import org.apache.catalina.Context;

import org.junit.Test;

public class BigEarStartTest extends WebAppTestSupport {

  /** The initializer that the module DafEar.Tomcat names */
  public static class Recorder implements Initializer {
    /**
     * Static because the start makes its own instance of the initializer; the test expects exactly
     * one call.
     */
    static int sCalls;

    public void initialize()
      { sCalls++; }
  }

  @Test
  public void bigEarStartPreparesEverythingThenTheLicenceCheckRefuses() throws Exception {
    // Both journal files are kept under target.
    System.setProperty("bitronix.tm.journal.disk.logPart1Filename", "target/btm/part1.tlog");
    System.setProperty("bitronix.tm.journal.disk.logPart2Filename", "target/btm/part2.tlog");
    File data = new File("target/bigear-data").getAbsoluteFile();
    File dyn = new File("target/webapps/bootstrap");
    // TransactionManager=btm selects Bitronix; ${WEBROOT}/extra becomes the big EAR app's folder
    // plus /extra; DafEar.Tomcat names Recorder and an override folder, which appears under the
    // server's data folder.
    atgInf(dyn, "atg.dynamo.modules=DAS,Store\natg.dynamo.server.name=test\n" +
           "atg.dynamo.data-dir=" + data + "\natg.dynamo.tomcat.TransactionManager=btm\n" +
           "atg.dynamo.addconfigdirs=${WEBROOT}/extra\n",
           "DAS", "", "DafEar.base", "", "DafEar", "", "Store", "",
           "DafEar.Tomcat", "ATG-Nucleus-Initializer: atg.nucleus.servlet.BigEarStartTest$Recorder\n" +
                            "ATG-Override-Config: overrides\n");
    write(dyn, "WEB-INF/ATG-INF/DAS/config/CONFIG.properties", "name=DAS\n");
    write(dyn, "WEB-INF/ATG-INF/home/servers/test/localconfig/CONFIG.properties", "name=test\n");
    // The seed file in ATG-INF/data is expected in the data-dir root and under servers/test.
    write(dyn, "WEB-INF/ATG-INF/data/seed.txt", "seed");

    // A plain context without NucleusServlet, serving only as the bootstrap web application whose
    // ATG-INF the big EAR reads.
    newTomcat().addContext("/dyn", dyn.getAbsolutePath());
    mTomcat.start();
    // The loader is set after /dyn exists, so only contexts added later, the big EAR app and the
    // later one, get the sentinel class.
    mParentClassLoader = bigEarClassLoader();
    File app = webApp("bigear-app");
    Context context = addWebApp("/app", app);

    assertEquals(1, Recorder.sCalls);
    BitronixTransactionManager tm =
      (BitronixTransactionManager) StaticTransactionManagerWrapper.getStaticTransactionManager();
    assertNotNull(tm);
    tm.shutdown();
    // The empty prefix checks the data-dir root for home, and servers/test/ checks the server;
    // each gets a copied localconfig, logs/archives, pagebuild, data and the seed file.
    for (String dir : new String[] { "", "servers/test/" }) {
      assertTrue(new File(data, dir + "localconfig/CONFIG.properties").isFile());
      assertTrue(new File(data, dir + "logs/archives").isDirectory());
      assertTrue(new File(data, dir + "pagebuild").isDirectory());
      assertTrue(new File(data, dir + "data").isDirectory());
      assertTrue(new File(data, dir + "seed.txt").isFile());
    }
    String atgInf = dyn.getAbsolutePath() + "/WEB-INF/ATG-INF/";
    String log = LOG.toString();
    // Cut from the header up to the liveconfig setting, which the log prints right after the path
    // list.
    String configPath = log.substring(log.indexOf("Starting Nucleus with the config path"),
                                      log.indexOf("liveconfig=false"));
    // Order: module config, server override folder, addconfigdirs entry, data-dir localconfig,
    // home server localconfig in ATG-INF, and finally the server's localconfig in the data folder.
    assertEquals("Starting Nucleus with the config path \n" +
                 "\n     " + atgInf + "DAS/config," +
                 "\n     " + data + "/servers/test/overrides," +
                 "\n     " + app.getAbsolutePath() + "/extra," +
                 "\n     " + data + "/localconfig," +
                 "\n     " + atgInf + "home/servers/test/localconfig," +
                 "\n     " + data + "/servers/test/localconfig\n", configPath);

    assertTrue(log.contains("NucleusServlet: Nucleus was not started"));
    assertNotNull(Nucleus.getLicenseFailureException());
    assertNull(Nucleus.getGlobalNucleus());
    // The start request servlet name is still set on the context even though Nucleus was refused.
    assertEquals("/atg/dynamo/servlet/dafpipeline/DynamoHandler",
                 context.getServletContext().getAttribute("atg.servlet.startRequestServletName"));

    // a later start is refused
    addWebApp("/later", webApp("later"));
    // The earlier licence failure makes this later start fail as well.
    assertTrue(LOG.toString().contains("No valid ATG licence was found"));
  }
}
