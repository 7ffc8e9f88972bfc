/*
 * Checks the messages logged when a big EAR web application cannot start Nucleus, and that with
 * atg.dynamo.use-install set the modules are read from atg.dynamo.root instead. Each case copies
 * its own web application, lays out its ATG-INF folder, starts and stops a Tomcat, and returns
 * only the log text written during that start.
 */
package atg.nucleus.servlet;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.WebAppTestSupport;
import atg.nucleus.Nucleus;

import java.io.File;

import org.junit.Test;

public class BigEarErrorsTest extends WebAppTestSupport {

  /** Starts a big EAR web application laid out as given; returns the log of its start */
  String start(String pName, String pDynamoEnv, String... pModules) throws Exception {
    File app = webApp(pName);
    // A null dynamo.env skips the ATG-INF layout, which gives the case where neither this web
    // application nor a bootstrap one has the file.
    if (pDynamoEnv != null) {
      atgInf(app, pDynamoEnv + "\natg.dynamo.data-dir=" + new File("target/bigear-data").getAbsolutePath(),
             pModules);
      write(app, "WEB-INF/ATG-INF/home/localconfig/CONFIG.properties", "name=home\n");
    }
    // The log offset is taken before the start, so the returned text holds only this start's
    // messages.
    int from = LOG.length();
    newTomcat().getHost();
    mTomcat.start();
    // The context is added after Tomcat has started, so it starts inside this call.
    addWebApp("", app);
    stopTomcats();
    return LOG.substring(from);
  }

  @Test
  public void errorPathsThenModulesFromTheInstall() throws Exception {
    // Every web application added from here on sees the sentinel class and is treated as a big
    // EAR.
    mParentClassLoader = bigEarClassLoader();
    assertTrue(start("no-env", null).contains(
      "Cannot find /WEB-INF/ATG-INF/dynamo.env in this web application " +
      "nor a servlet context of the bootstrap web application (/dyn, "));

    // Manifests are laid out for DAS, DafEar.base, DafEar and Store, but none for DafEar.Tomcat,
    // and the log shows the start needing it.
    assertTrue(start("missing-module", "atg.dynamo.modules=DAS,Store",
                     "DAS", "", "DafEar.base", "", "DafEar", "", "Store", "").contains(
      "Cannot load the modules: The module DafEar.Tomcat was not found"));

    assertTrue(start("use-install", "atg.dynamo.modules=DAS\natg.dynamo.use-install=true").contains(
      "atg.dynamo.use-install is true but atg.dynamo.root is not set: "));

    assertTrue(start("bad-initializer", "atg.dynamo.modules=DAS\natg.dynamo.use-install=false",
                     "DAS", "ATG-Nucleus-Initializer: no.such.Initializer\n").contains(
      "Cannot find the Nucleus initializer class no.such.Initializer named by the module DAS:"));

    // None of these failures got as far as the licence check.
    assertNull(Nucleus.getLicenseFailureException());

    // with atg.dynamo.use-install, the modules come from atg.dynamo.root
    File root = new File("target/install").getAbsoluteFile();
    write(root, "DAS/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
    write(root, "DAS/config/CONFIG.properties", "name=DAS\n");
    String log = start("install", "atg.dynamo.modules=DAS\natg.dynamo.use-install=true\natg.dynamo.root=" + root);
    // Traced: with the root at target/install, the only config path entry is that root followed by
    // /DAS/config.
    assertTrue(log.contains("Starting Nucleus with the config path \n\n     " + root + "/DAS/config\n"));
    assertTrue(log.contains("NucleusServlet: Nucleus was not started"));
  }
}
