package atg.webservice;

import static org.junit.Assert.assertEquals;

import atg.WebAppTestSupport;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

public class WSDLTest extends WebAppTestSupport {

  String mWsdl;

  @Before
  public void start() throws Exception {
    newTomcat();
    addWebApp("", webApp("wsdl", "webapp"));
    mTomcat.start();
    mWsdl = new String(Files.readAllBytes(Paths.get("src/test/resources/webapp/WEB-INF/Profile.wsdl")), "UTF-8");
  }

  @Test
  public void servesWsdlAndSchemaFromWebInf() throws Exception {
    for (String method : new String[] { "GET", "POST" }) {
      Answer answer = send(method, "/Profile.wsdl", null);
      assertEquals(200, answer.status);
      assertEquals("text/xml", answer.type);
      assertEquals(mWsdl, answer.body);
    }
    assertEquals(new String(Files.readAllBytes(Paths.get("src/test/resources/webapp/WEB-INF/Types.xsd")), "UTF-8"),
                 get("/Types.xsd").body);
    assertEquals(500, get("/Missing.wsdl").status);
  }

  @Test
  public void wsdlQueryRewritesEveryImport() throws Exception {
    String base = "http://localhost:" + mTomcat.getConnector().getLocalPort() + "/";
    String rewritten = mWsdl.replace("<import location=\"", "<import location=\"" + base);
    assertEquals(rewritten, get("/Profile.wsdl?WSDL").body);
    assertEquals(rewritten, get("/Profile.wsdl?wsdl").body);
    assertEquals(mWsdl, get("/Profile.wsdl?other").body);
  }
}
