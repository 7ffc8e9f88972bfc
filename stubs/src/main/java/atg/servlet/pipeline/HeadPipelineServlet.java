/*
 * Stand-in for the ATG platform class atg.servlet.pipeline.HeadPipelineServlet,
 * written for this project from its callers: the whole pipeline is this one
 * servlet.
 */
package atg.servlet.pipeline;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request pipeline. It makes the Dynamo request and response (unless the
 * request holds them already), stores the Dynamo request under the attribute
 * atg.servlet.request, makes it the current request while it goes on down the
 * filter chain that PageFilter left under PAGE_FILTER_CHAIN_ATTRIBUTE, and
 * clears the current request afterwards.
 */

public class HeadPipelineServlet implements Servlet {

  ServletConfig mServletConfig;

  public void init(ServletConfig pConfig)
    { mServletConfig = pConfig; }

  public ServletConfig getServletConfig()
    { return mServletConfig; }

  public String getServletInfo()
    { return "Dynamo request pipeline"; }

  public void destroy() {
  }

  /**
   * Runs the servlets that come before the session is made; returns true if
   * one of them served the whole request. The stand-in pipeline has none.
   */
  public boolean invokePreSessionServlet(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws IOException, ServletException
    { return false; }

  public void service(ServletRequest pRequest, ServletResponse pResponse)
    throws ServletException, IOException
  {
    DynamoHttpServletRequest request = ServletUtil.getDynamoRequest(pRequest);
    if (request == null) {
      request = new DynamoHttpServletRequest((HttpServletRequest) pRequest,
                                             (HttpServletResponse) pResponse);
      pRequest.setAttribute(ServletUtil.DYNAMO_REQUEST_ATTRIBUTE, request);
    }
    FilterChain chain = (FilterChain) pRequest.getAttribute(ServletUtil.PAGE_FILTER_CHAIN_ATTRIBUTE);
    ServletUtil.setCurrentRequest(request);
    ServletUtil.setCurrentResponse(request.getResponse());
    try {
      chain.doFilter(request, request.getResponse());
    }
    finally {
      ServletUtil.setCurrentRequest(null);
      ServletUtil.setCurrentResponse(null);
    }
  }
}
