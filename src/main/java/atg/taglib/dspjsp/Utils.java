package atg.taglib.dspjsp;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helpers of the DSP tag library's page filter.
 */

public class Utils {

  /** The session attribute holding the session's name context */
  public static final String SESSION_NAME_CONTEXT_ATTRIBUTE =
    "atg.taglib.dspjsp.sessionNameContext";

  /**
   * Ties the request's HTTP session to its session name context, which holds
   * the session's components.
   *
   * @return true if the session did not hold its name context yet, so that
   * its components need restoring; false if it did
   */
  public static boolean checkParentSessionNameContext(HttpServletRequest pRequest,
                                                      HttpServletResponse pResponse,
                                                      ServletContext pServletContext) {
    // With true, a request without a session gets a new one here, so a first request always has a
    // session to check and returns true.
    HttpSession session = pRequest.getSession(true);
    // one request of the session at a time, so that only the first makes the context
    synchronized (session) {
      if (session.getAttribute(SESSION_NAME_CONTEXT_ATTRIBUTE) != null)
        return false;
      // An empty table marks the session as tied. Later requests of the session find it non-null
      // and return false, so restoring happens once per session.
      session.setAttribute(SESSION_NAME_CONTEXT_ATTRIBUTE, new Hashtable<String, Object>());
      return true;
    }
  }
}
