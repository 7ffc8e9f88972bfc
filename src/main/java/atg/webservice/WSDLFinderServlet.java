package atg.webservice;

import atg.core.util.StringUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Attempts to read a WSDL file that is located in a standard servlet location
 */

public class WSDLFinderServlet extends DynamoServlet {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/11.2/templates/DAS/taglib/dspjspTaglib/1.0/src/atg/webservice/WSDLFinderServlet.java#3 $$Change: 1174377 $";

  /**
   * Writes the WSDL or schema file in WEB-INF named by the last segment of
   * the request URI to the response, byte for byte; answers not found where
   * there is no such file
   */
  public void getWSDL (DynamoHttpServletRequest request,
                       DynamoHttpServletResponse response)
      throws ServletException,
             IOException {
    if(isLoggingDebug()){
      logDebug("Executing WSDLFinderServlet");
    }
    
    String requestURI = request.getRequestURI();

    if(isLoggingDebug()){
      logDebug("     " + requestURI);
    }

    // When parts is null nothing is written and no error is sent.
    String[] parts = StringUtils.splitStringAtString(requestURI, "/");
    BufferedInputStream input = null;
    try {
      if (parts != null) {
        // For a URI ending in /services/Foo.wsdl the name is Foo.wsdl, and the file read is
        // /WEB-INF/Foo.wsdl.
        String fileName = parts[parts.length - 1];
        if(isLoggingDebug()){
          logDebug("Looking for " + fileName);
        }

        String resourcePath = "/WEB-INF/" + fileName;
        ServletContext servletContext = getServletContext();

        // only WSDL files and their schemas are served, not the rest of WEB-INF
        InputStream in = (fileName.endsWith(".wsdl") || fileName.endsWith(".xsd")) ?
            servletContext.getResourceAsStream(resourcePath) : null;
        if (in == null) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        input =
            new BufferedInputStream(in);

        response.setContentType("text/xml");
        ServletOutputStream outputStream = response.getOutputStream();
        int c;
        // The bytes are copied one at a time with no charset conversion. Only the input is closed
        // here, not the response stream.
        do {
          c = input.read(); 
          if (c != -1) {
            outputStream.write(c);
          }
        }
        while (c != -1);
      }
    }
    finally {
      if(input != null){
        input.close();
      }
    }
  }

  protected void doGet(DynamoHttpServletRequest request, DynamoHttpServletResponse response) 
      throws ServletException, IOException {
     getWSDL(request, response);
  }
  
  protected void doPost(DynamoHttpServletRequest request, DynamoHttpServletResponse response) 
      throws ServletException, IOException {
     getWSDL(request, response);
  }
}
