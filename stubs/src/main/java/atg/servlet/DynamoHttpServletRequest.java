/*
 * Stand-in for the ATG platform class atg.servlet.DynamoHttpServletRequest.
 */
package atg.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The Dynamo request: wraps the request, and holds the Dynamo response
 * wrapping the response that goes with it.
 */

public class DynamoHttpServletRequest extends HttpServletRequestWrapper {

  DynamoHttpServletResponse mResponse;

  /**
   * Wraps the request, and the response in the Dynamo response linked to it.
   */
  public DynamoHttpServletRequest(HttpServletRequest pRequest, HttpServletResponse pResponse) {
    super(pRequest);
    mResponse = new DynamoHttpServletResponse(pResponse);
  }

  /** Returns the Dynamo response of this request */
  public DynamoHttpServletResponse getResponse()
    { return mResponse; }
}
