/*
 * Tests the servlet that serves WSDL files and schemas out of WEB-INF, in a web application built
 * from the real one with the test folder webapp copied over it. Answers are compared with the
 * files read as ISO-8859-1, matching how send decodes bodies. With a wsdl query, in either case,
 * every import location gets the request's base URL, including any folder above the file.
 */
package atg.webservice;

import static org.junit.Assert.assertEquals;

import atg.WebAppTestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.junit.Before;
import org.junit.Test;

public class WSDLTest extends WebAppTestSupport {

  /**
   * The start of each import element; the rewrite puts the base URL right after this text.
   */
  static final String IMPORT = "<import location=\"";

  Context mContext;
  String mWsdl;

  @Before
  public void start() throws Exception {
    newTomcat();
    mContext = addWebApp("", webApp("wsdl", "webapp"));
    mTomcat.start();
    mWsdl = read("Profile.wsdl");
  }

  /** A file of the test web application's WEB-INF, a char a byte as answers are */
  static String read(String pName) throws IOException {
    return new String(Files.readAllBytes(Paths.get("src/test/resources/webapp/WEB-INF", pName)), "ISO-8859-1");
  }

  @Test
  public void servesWsdlAndSchemaFromWebInf() throws Exception {
    // GET and POST both get the file unchanged, as text/xml.
    for (String method : new String[] { "GET", "POST" }) {
      Answer answer = send(method, "/Profile.wsdl", null);
      assertEquals(200, answer.status);
      assertEquals("text/xml", answer.type);
      assertEquals(mWsdl, answer.body);
    }
    assertEquals(read("Types.xsd"), get("/Types.xsd").body);
    assertEquals(404, get("/Missing.wsdl").status);
    // WSDL files and schemas only, wherever the servlet is mapped
    mContext.addServletMapping("/services/*", "WSDLFinderServlet");
    assertEquals(mWsdl, get("/services/Profile.wsdl").body);
    // Under that mapping a WEB-INF file other than a WSDL file or schema is not served.
    assertEquals(404, get("/services/web.xml").status);
  }

  @Test
  public void wsdlQueryRewritesEveryImport() throws Exception {
    String base = "http://localhost:" + mTomcat.getConnector().getLocalPort() + "/";
    String rewritten = mWsdl.replace(IMPORT, IMPORT + base);
    assertEquals(rewritten, get("/Profile.wsdl?WSDL").body);
    assertEquals(rewritten, get("/Profile.wsdl?wsdl").body);
    // A request under /sub/ adds sub/ to the base, so relative imports resolve beside that path.
    assertEquals(mWsdl.replace(IMPORT, IMPORT + base + "sub/"), get("/sub/Profile.wsdl?WSDL").body);
    // Any other query leaves the file as stored.
    assertEquals(mWsdl, get("/Profile.wsdl?other").body);
    // no message after the import: the end still comes, in the file's own encoding
    assertEquals(read("Service.wsdl").replace(IMPORT, IMPORT + base), get("/Service.wsdl?WSDL").body);
  }
}
