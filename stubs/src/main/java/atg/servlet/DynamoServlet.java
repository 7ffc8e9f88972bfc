/*
 * Stand-in for the ATG platform class atg.servlet.DynamoServlet.
 */
package atg.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that hands GET and POST requests to doGet and doPost as Dynamo
 * requests and responses, wrapping the request and response that it was
 * given. Its init parameter loggingDebug set to true turns on debug logging.
 */

public class DynamoServlet extends HttpServlet {

  protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    DynamoHttpServletRequest request = new DynamoHttpServletRequest(pRequest, pResponse);
    doGet(request, request.getResponse());
  }

  protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    DynamoHttpServletRequest request = new DynamoHttpServletRequest(pRequest, pResponse);
    doPost(request, request.getResponse());
  }

  /** Serves a GET request; by default the method is not allowed */
  protected void doGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
    { super.doGet(pRequest, pResponse); }

  /** Serves a POST request; by default the method is not allowed */
  protected void doPost(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
    { super.doPost(pRequest, pResponse); }

  /** Returns true if debug messages are logged */
  public boolean isLoggingDebug()
    { return "true".equalsIgnoreCase(getInitParameter("loggingDebug")); }

  /** Logs a debug message to the servlet context */
  public void logDebug(String pMessage)
    { log("**** debug\t" + pMessage); }
}
