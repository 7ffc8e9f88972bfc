/*
 * Stand-in for the ATG platform class atg.servlet.DynamoHttpServletResponse.
 */
package atg.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The Dynamo response: writes through the response it wraps.
 */

public class DynamoHttpServletResponse extends HttpServletResponseWrapper {
  public DynamoHttpServletResponse(HttpServletResponse pResponse)
    { super(pResponse); }
}
