/*
 * Rewrites WSDL sent in answer to a request whose query string is "WSDL" in any case, so each
 * `<import location="` gets the request's base URI put in front of its location. The filter stores
 * the base URI in a per-thread slot before running the chain, and the wrapped response's stream
 * reads it back while the output is written. Single-byte writes are held in a buffer and checked
 * at each '>'; array writes go straight through. Holding ends at the first message tag or when the
 * filter closes the stream.
 */
package atg.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This filter fixes up the imports of WSDL files requested with the query
 * string WSDL, e.g. path?WSDL
 */

public class WSDLImportFilter implements Filter {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/11.2/templates/DAS/taglib/dspjspTaglib/1.0/src/atg/webservice/WSDLImportFilter.java#3 $$Change: 1174377 $";
  
  public static String WSDL_QUERY_STRING = "WSDL";
  public static String IMPORT_TAG = "<import location=\"";
  public static String MESSAGE_TAG = "<message ";
  public static String CLOSE_BRACKET = ">";
      
  /** The base URI of the request that this thread serves */
  private ThreadLocal<String> mBaseURI = new ThreadLocal<String>();
  
  public void destroy() {
  }
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    boolean checkedQueryString = false;
    if(request instanceof HttpServletRequest){
      HttpServletRequest httpReq = (HttpServletRequest) request;
      String queryString = httpReq.getQueryString();
      // A missing query string is null, which never matches, so such requests pass through
      // unwrapped.
      if(WSDL_QUERY_STRING.equalsIgnoreCase(queryString)){
        checkedQueryString = true;
        findBaseURI(httpReq);
        ImportedWSDLResponseWrapper wrapper =
            new ImportedWSDLResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrapper);
        // The stream exists only if the servlet asked for it; closing it writes out any bytes
        // still held in the buffer.
        if (wrapper.mStream != null) {
          // the WSDL has ended: write out the text still held
          wrapper.mStream.close();
        }
      }
    }
    
    // Covers requests that are not HTTP or whose query string is not "WSDL".
    if(!checkedQueryString) {
      chain.doFilter(request, response);
    }
  }

  public void init(FilterConfig config) throws ServletException {
  }
  
  public void findBaseURI(HttpServletRequest request){
    String baseURI = request.getScheme() + "://" + request.getServerName() + ":" + 
              request.getServerPort() + request.getRequestURI();
    int lastIndexOf = baseURI.lastIndexOf("/");      
    // The +1 keeps the trailing slash, so a relative location can be appended to it directly.
    mBaseURI.set(baseURI.substring(0, lastIndexOf + 1));
  }
  
  public String getBaseURI(){
    return mBaseURI.get();
  }
  
  private class ImportedWSDLResponseWrapper extends HttpServletResponseWrapper {
    private HttpServletResponse mResponse = null;
    private WSDLOutputStream mStream = null;
    public ImportedWSDLResponseWrapper(HttpServletResponse response){
      super(response);
      mResponse = response;
    }

    public ServletOutputStream getOutputStream () throws IOException {
      if (mStream == null) {
        mStream = new WSDLOutputStream(mResponse.getOutputStream());
      }
      return mStream;
    }
  }
  
  private class WSDLOutputStream extends ServletOutputStream {
    private ServletOutputStream mStream = null;
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private boolean finishedImports = false;
    private boolean startImports = false;
    
    public WSDLOutputStream (ServletOutputStream stream) {
      mStream = stream;
    }
    
    public void write(byte b[], int off, int len) throws IOException {
      mStream.write(b, off, len);
    }
    
    public void write(byte b[]) throws IOException {
      mStream.write(b);
    }
    
    /** Writes out the text still held, then closes the stream */
    public void close() throws IOException {
      if (!finishedImports) {
        finishedImports = true;
        write(bytes.toByteArray());
      }
      mStream.close();
    }

    public void write(int b) throws IOException {
      if (finishedImports) {
        mStream.write(b);
      }
      else {
        bytes.write(b);
        // ISO-8859-1 turns each byte into exactly one char, so string positions match buffer
        // positions.
        String search = bytes.toString("ISO-8859-1");
        // Text is checked only once a '>' arrives, so a whole tag is in the buffer before it is
        // searched.
        if (search.indexOf(CLOSE_BRACKET) > -1) {
          int start = search.indexOf(IMPORT_TAG);
          if (start > -1) {
            startImports = true;
            String startToTag = search.substring(0,start+IMPORT_TAG.length());
            String substitute = getBaseURI();
            String endOfTag = search.substring(start+IMPORT_TAG.length(),
                                               search.length());
            // These calls use the array overload, which writes straight to the underlying stream
            // instead of buffering again.
            write(startToTag.getBytes("ISO-8859-1"));
            // Example: a held `<import location="x.xsd"/>` goes out as `<import location="`
            // followed by the base URI and `x.xsd"/>`.
            write(substitute.getBytes("ISO-8859-1"));
            write(endOfTag.getBytes("ISO-8859-1"));
            bytes.reset();
          }
          else {
            // After the first import, text without an import is held back until a message tag is
            // found.
            if(!startImports) {
              // no import seen yet: pass the buffered text through
              write(bytes.toByteArray());
              bytes.reset();
            }
            if (search.indexOf(MESSAGE_TAG) > -1) {
              // Writes the text held since the last import; from here on, each byte is passed
              // straight through.
              write(bytes.toByteArray());
              finishedImports = true;
            }
          }
        }
      }
    }
  }
}
