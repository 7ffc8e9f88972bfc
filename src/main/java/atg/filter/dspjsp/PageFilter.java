package atg.filter.dspjsp;

import atg.core.util.ThreadLocalRegistries;
import atg.core.util.ThreadLocalsState;
import atg.nucleus.Nucleus;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.servlet.pipeline.HeadPipelineServlet;
import atg.taglib.dspjsp.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter starts up the Dynamo page-servicing mechanism. It is used to
 * put the ATG page pipeline in the servlet processing chain of a standard
 * ServletFilter environment.
 * 
 * Nucleus must already be running when the filter is invoked; otherwise the
 * pipeline is skipped and the next element of the filter chain is called.
 * The first pipeline servlet is looked up under the name stored in the
 * servlet context by NucleusServlet.
 */

public class PageFilter implements Filter {

  public static String CLASS_VERSION = "$Id: //product/DAS/version/11.2/templates/DAS/taglib/dspjspTaglib/1.0/todafsrc/atg/filter/dspjsp/PageFilter.java#3 $$Change: 1174377 $";
  public static final String DEBUG_ATTRIBUTE = "atg.filter.PageFilterDebug";
  
  public static final String TAIL_PIPELINE_SERVLET_PATH = "/atg/dynamo/servlet/dafpipeline/TailPipelineServlet";

  DynamoHttpServletRequest mRequest;
  DynamoHttpServletResponse mResponse;
  DynamoHttpServletRequest mOldRequest;
  DynamoHttpServletResponse mOldResponse;
  HttpServletRequest mOriginalRequest;
  HttpServletResponse mOriginalResponse;

  boolean mSendEventsResult;
  boolean mClaimedAfterGets;
  boolean mStarted;
  boolean mSessionNeedsRestore;
  boolean mDebug;
  private FilterConfig mConfig;

  /**
   * The attribute pageFilter.topLevel is set to Boolean.FALSE when we have
   * already run the ATG pipeline at least once in the filter chain.
   **/
  public static String ATTR_TOP_LEVEL = "atg.filter.PageFilter.topLevel";

  /**
   * Turns on debugging when the context init parameter
   * atg.filter.PageFilterDebug is "true".
   */
  public void init(FilterConfig config) throws ServletException {
    mConfig = config;
    String debugStr = mConfig.getServletContext().getInitParameter(
      DEBUG_ATTRIBUTE);
    if ("true".equalsIgnoreCase(debugStr)) {
      mDebug = true;
      debug("In FilterConfig.init() ");
    }
  }

  /**
   * Called before PageFilter goes out of service.
   */
  public void destroy() {
    // Debug is turned off first, so the cleanup logs nothing.
    mDebug = false;
    performFilterCleanup();
  }

  /**
   * At the top level, clears any leaked current request, saves the request
   * thread locals and restores them once the filter processing is done.
   */
  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain)
    throws IOException, ServletException {

    // Only an explicit Boolean.FALSE marks a nested pass; a missing attribute means top level, so
    // the outermost pass alone saves and restores the thread locals.
    boolean bTopLevel = !Boolean.FALSE.equals(request.getAttribute(ATTR_TOP_LEVEL));

    // At the top level the current thread may still have a request associated
    // with it. If so, report the leak and clear it.
    if (bTopLevel && null != 
        ServletUtil.getCurrentRequest()){

        // This drops a request still bound to the thread from earlier, so it is not taken as the
        // current request for this one.
        ServletUtil.reportLeakedCurrentRequest();
        ServletUtil.setCurrentRequest(null);
        ServletUtil.setCurrentResponse(null);
    }

    ThreadLocalsState stateRestore=null;
    if (bTopLevel) {
        // preserve the threadLocalValues as they were because subsequent
        // portions of the filter chain might set them
        stateRestore = 
        ThreadLocalRegistries.REQUEST_REGISTRY.
             getCurrentThreadLocalsState();
        // This is set only after the state is saved, so includes and forwards of the same request
        // skip the save and leave the restore to this outer call.
        request.setAttribute(ATTR_TOP_LEVEL, Boolean.FALSE);
    }
    try{
        innerDoFilter(request, response, chain);
    }
    finally{
        if (bTopLevel){
            // restore the state
            request.removeAttribute(ATTR_TOP_LEVEL);
            // stateRestore is always assigned when bTopLevel is true. Because this runs in
            // finally, the thread locals are reset even when the chain throws.
            stateRestore.restoreToCurrentThread();
            ServletUtil.setSessionConfNumCacheRequest(null);
        }
    }
  }

  protected void innerDoFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain)
    throws IOException, ServletException {

    DynamoHttpServletRequest drequest = null;
    DynamoHttpServletResponse dresponse = null;

    Nucleus nucleus = Nucleus.getGlobalNucleus();
    // Without Nucleus the request still reaches the rest of the chain, only without the pipeline.
    if (nucleus == null) {
      error("Nucleus has not yet been started." +
            " The servlet pipeline will not be executed.");
      chain.doFilter(request, response);
      return;
    }
    if (mDebug) {
      debug("FilterConfig = " + mConfig + "hashCode=" + mConfig.hashCode());
    }

    // On WebSphere and WebLogic the error path needs both the ErrorFilter flag and the enabled
    // marker. The ForwardFilter flag alone is enough on any server.
    if (((ServletUtil.isWebSphere() || ServletUtil.isWebLogic()) &&
         (request.getAttribute("atg.servlet.ErrorFilter.ErrorFilterNeedsPipelineExecution") != null
          && request.getAttribute("atg.PageFilter.enabled") != null))
        || (request.getAttribute("atg.servlet.ForwardFilter.EnablePageFilterAfterForward") != null)) {
      // ErrorFilter or ForwardFilter asked for the pipeline to be run from the
      // TAIL using the Dynamo request and response already attached to the
      // request.

      // Cleanup the attributes set in ErrorFilter or ForwardFilter so that
      // downstream components do not take the wrong execution path.
      request.removeAttribute("atg.servlet.ErrorFilter.ErrorFilterNeedsPipelineExecution");
      // Both flags are removed whichever one matched, so neither can trigger a second tail run.
      request.removeAttribute("atg.servlet.ForwardFilter.EnablePageFilterAfterForward");

      drequest = ServletUtil.getDynamoRequest(request);
      dresponse = ServletUtil.getDynamoResponse(request, response);

      // If either Dynamo object or the tail servlet is missing, execution falls through to the
      // normal checks below.
      if (drequest != null && dresponse != null) {
        Servlet tailServlet = (Servlet) nucleus.
          resolveName(TAIL_PIPELINE_SERVLET_PATH);
        if (tailServlet != null) {
          tailServlet.service(drequest, dresponse);

          return;
        }
      }
    }

    // check if PageFilter is recursively inside itself (e.g. an include).
    // If so don't re-invoke the servlet pipeline.
    if (request.getAttribute("atg.PageFilter.enabled") != null) {
      if (mDebug) {
        debug("returning from recursive invocation of PageFilter session=" +
              ((HttpServletRequest) request).getSession(true).getId() +
              " uri=" + ( (HttpServletRequest) request).getRequestURI() +
              " include uri=" + request.getAttribute(
          "javax.servlet.include.request_uri"));
      }
      // A nested pass still checks the session name context before going on down the chain.
      Utils.checkParentSessionNameContext( (HttpServletRequest) request,
                                         (HttpServletResponse) response,
                                         mConfig.getServletContext());

      chain.doFilter(request, response);
      return;
    }

    // This is set before the pipeline starts, so any include dispatched while it runs takes the
    // recursive branch above.
    request.setAttribute("atg.PageFilter.enabled", Boolean.TRUE);

    drequest = ServletUtil.getDynamoRequest(request);

    // A Dynamo request already attached means the pipeline has served this request, so running it
    // again is skipped.
    if (drequest != null) {
      if (mDebug) {
        debug(
          "Found a dynamo request attribute in request." +
          "No need to traverse pipline again.");
      }

      chain.doFilter(request, response);
      return;
    }

    String startServletPath = (String) mConfig.getServletContext().getAttribute(
      "atg.servlet.startRequestServletName");
    Servlet s = null;
    // The name is put in the context by NucleusServlet. When it is missing, s stays null and the
    // ServletException below is thrown.
    if (startServletPath == null) {
      error(
        "The first pipeline servlet has not been defined. " +
        "Check your web.xml file to be sure it includes NucleusServlet. " +
        "Look at dyn.war's web.xml file for an example.");
    } else {
      s = (Servlet) (nucleus.resolveName(startServletPath));
    }

    if (s != null) {

      if (s instanceof HeadPipelineServlet) {
        HeadPipelineServlet headPipelineServlet = (HeadPipelineServlet) s;
        // A true result means the pre-session servlet has dealt with the response, so neither the
        // pipeline nor the chain runs.
        if (headPipelineServlet.invokePreSessionServlet( (HttpServletRequest) request,
          (HttpServletResponse) response)) {
          return;
        }
      }

      if (mDebug) {
        debug("Starting Dynamo pipeline...");
      }

      boolean shouldRestoreSession = Utils.checkParentSessionNameContext( (HttpServletRequest) request,
        (HttpServletResponse) response, mConfig.getServletContext());
      ( (HttpServletRequest) request).getSession().setAttribute(ServletUtil.SESSION_NEEDS_RESTORE,new Boolean(shouldRestoreSession));
      if (mDebug) {
        debug("session needs restore value=" + shouldRestoreSession);
      }

      // The pipeline reaches the rest of the filter chain through this attribute; this method
      // never calls chain.doFilter on this path.
      request.setAttribute(ServletUtil.PAGE_FILTER_CHAIN_ATTRIBUTE, chain);
      ServletContext servletContext = mConfig.getServletContext();
      request.setAttribute("HOST_SERVLET_CONTEXT_ATTR", servletContext);
      try {
        s.service(request,response);
        // Pipeline finished. We now have request and response attributes.
      }
      finally {
        // This is read in finally so that post-request processors and cleanup run even when the
        // pipeline throws. drequest is null if the pipeline never attached one, and dresponse is
        // then null too.
        drequest = (DynamoHttpServletRequest) request.getAttribute(
          "atg.servlet.request");
        mRequest = drequest;
        dresponse = (drequest != null) ? drequest.getResponse() : null;
        mResponse = dresponse;
        // Removing the marker lets a later dispatch of the same request run the pipeline again.
        request.removeAttribute("atg.PageFilter.enabled");

        //run post request processors
        ServletUtil.processPostRequestProcessors(drequest, dresponse);

        // Now cleanup the PageFilter instance.
        performFilterCleanup();
      }
        return;
    } else {
      System.out.println(
        "*** PageFilter: cannot get a start request servlet.");
      throw new ServletException(
        "PageFilter: cannot get a start request servlet.");
    }
  }

  /**
   * Resets the filter state in between filter invocations.
   */
  public void performFilterCleanup() {
    if (mDebug) {
      debug("Initializing filter state");
    }

    // This clears the request and response references held on the instance, so they do not outlive
    // the request.
    mRequest = null;
    mResponse = null;
    mSendEventsResult = false;
    mClaimedAfterGets = false;
    mOldRequest = null;
    mOldResponse = null;
    mOriginalResponse = null;
    mOriginalRequest = null;
  }

  /**
   * Log stuff.
   */
  void log(Object pMessage) {
    if (pMessage == null) {
      return;
    }
    mConfig.getServletContext().log(pMessage.toString());
  }

  /**
   * Debug stuff.
   */
  void debug(Object pMessage) {
    if (!mDebug) {
      return;
    }

    if (pMessage == null) {
      return;
    }
    mConfig.getServletContext().log(
      "**** debug PageFilter [" + hashCode() + "] :" + pMessage.toString());
    System.out.println("**** debug PageFilter: " + pMessage.toString());
  }

  /**
   * Log errors.
   */
  void error(Object pMessage) {
    if (pMessage == null) {
      return;
    }
    mConfig.getServletContext().log(
      "**** Error PageFilter [" + hashCode() + "] :" + pMessage.toString());
    System.out.println("**** Error PageFilter: " + pMessage.toString());
  }
}
