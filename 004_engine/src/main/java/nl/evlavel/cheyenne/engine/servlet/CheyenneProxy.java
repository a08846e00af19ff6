/*
 * Streams back the document found at the url request parameter, acting as a proxy. Only http and
 * https addresses on hosts listed in the proxyHosts setting are fetched, and the content type,
 * length and caching headers of the remote reply are copied before the body. Any failure,
 * including a rejected URL, goes to handleThrowable, which numbers it and then answers with a
 * short notice or a full dump, or forwards to an error page. The counter behind those numbers is
 * created in init.
 */
package nl.evlavel.cheyenne.engine.servlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Implements a dynamic proxy servlet that can deliver whatever document has been requested from an (external) servlet. 
 * <br>
 * Usage<br>
 * main1/main2/main3/proxy?url=FULLENCODEDURL -> FULLENCODEDURL
 */
public class CheyenneProxy extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";

  private static Logger log4j = Log4jUtil.createLogger();

  public CheyenneProxy() {
    super();
  }

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    InitServlet.setNDC(servletConfig.getServletContext());
    if (log4j.isInfoEnabled()) log4j.info("initializing "+getClass().getName());
    // One counter is shared by all requests of this web application, and handleThrowable
    // increments it to number each error.
    servletConfig.getServletContext().setAttribute(EXCEPTION_COUNTER,new AtomicLong());
  }

  /**
   * This is the same string as EXCEPTION, but it lives in servlet-context scope, while EXCEPTION
   * is set as a request attribute.
   */
  public static final String EXCEPTION_COUNTER = CheyenneProxy.class.getName()+".Exception";

  public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      try {
        InitServlet.setNDC(request);
        if(log4j.isDebugEnabled()) log4j.debug("==========================");
        if(log4j.isDebugEnabled()) log4j.debug("processing request: "+request.getMethod()+" "+request.getRequestURL()+" / "+CollectionUtil.toString(request.getParameterMap()));
        
        // A missing or malformed url parameter fails here and reaches handleThrowable like any
        // other error.
        URL url = new URL(request.getParameter("url"));
        String lProtocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(lProtocol) && !"https".equalsIgnoreCase(lProtocol)) {
          throw new java.net.MalformedURLException("Unsupported protocol: " + lProtocol);
        }
        // Only the hosts of the setting proxyHosts (host names, separated by commas) are fetched.
        if (!("," + ConfigurationProperties.get().get2(this, "proxyHosts") + ",").toLowerCase().contains("," + url.getHost().toLowerCase() + ",")) {
          // Both the list and the host are lowercased and wrapped in commas, so only whole names
          // match: with proxyHosts "HostA,hostb", host hostb is found in ",hosta,hostb," but host
          // "host" is not.
          throw new java.net.MalformedURLException("Host not allowed: " + url.getHost());
        }
        log4j.info("User "+request.getUserPrincipal().getName()+" requested proxy for "+url);
        URLConnection urlConnection = url.openConnection();
        response.setContentType(urlConnection.getContentType());
        try{
          // A missing or non-numeric Content-Length makes parsing throw, and the exception is
          // ignored, leaving the length unset.
          response.setContentLength(Integer.parseInt(urlConnection.getHeaderField("Content-Length")));
        } catch (Exception e){}
        response.addHeader("Content-Encoding",urlConnection.getHeaderField("Content-Encoding"));
        response.addHeader("Last-Modified",urlConnection.getHeaderField("Last-Modified"));
        response.addHeader("Cache-Control",urlConnection.getHeaderField("Cache-Control"));
        response.addHeader("Expires",urlConnection.getHeaderField("Expires"));
        response.addHeader("Etag",urlConnection.getHeaderField("Etag"));
        // The headers are set before this copy because writing the body can commit the response.
        IOUtil.copy(urlConnection.getInputStream(),response.getOutputStream());
      }
      catch (Throwable t){
             handleThrowable(t,request, response);
      }
  }

  public static final String EXCEPTION = CheyenneProxy.class.getName()+".Exception";
  public static final String EXCEPTION_ID = CheyenneProxy.class.getName()+".ExceptionId";
  public static final String EXCEPTION_MESSAGE = CheyenneProxy.class.getName()+".ExceptionMessage";
  public static final String ANNOTATION_ALLOWCACHE = "allowCache";
  public static final String ANNOTATION_DOWNLOADAS = "downloadAs";
  
  private void handleThrowable(Throwable throwable, HttpServletRequest request, HttpServletResponse response) {
      try {
        //### compose general information
        AtomicLong lExceptionCounter = (AtomicLong)request.getSession().getServletContext().getAttribute(EXCEPTION_COUNTER);
        // The id joins a time-based prefix and the counter; for example, the third error gives
        // "#<prefix>_3".
        String lId = "#"+CalendarUtil.filePrefixLong()+"_"+lExceptionCounter.addAndGet(1);
        String lMessage = lId+"\n\n"+throwable.getMessage()+"\n\n"+ServletUtil.describeFull(request)+"\n\n"+ExceptionUtil.describe(throwable);
        if(log4j.isDebugEnabled()) log4j.debug(lMessage);
        
        //### check whether we need exception dump (handy for plain JavaClient)
        String lExceptionHandling = ConfigurationProperties.get().get2(this,"exceptionHandling");
        // A true-like setting hides the details from the client, who sees a message quoting only
        // the id; the full text goes to the debug log.
        if(StringUtil.equalsTrueInSomeForm(lExceptionHandling)) {
          if(log4j.isDebugEnabled()) log4j.debug("ExceptionHandling is true, so we just print a simple text");
          response.setStatus(500);
          response.setContentType("text/plain");
          response.getWriter().write("Er is een fout opgetreden, meldt het volgende nummer aan de helpdesk "+lId);
          return;
        }
        // With no setting, the full message, including the request and exception descriptions, is
        // logged as an error and sent to the client.
        if(StringUtil.isEmpty(lExceptionHandling)) {
          if(log4j.isDebugEnabled()) log4j.debug("ExceptionHandling is not set, so we will dump the exception");
          log4j.error(lMessage);
          response.setStatus(500);
          response.setContentType("text/plain");
          response.getWriter().write(lMessage);
          return;
        }
                    
        //### now we know that a redto is there; dispatch
        if(log4j.isDebugEnabled()) log4j.debug("ExceptionHandling is "+lExceptionHandling+", so we will forward the request there");
        request.setAttribute(EXCEPTION,      throwable);
        request.setAttribute(EXCEPTION_ID,   lId);
        request.setAttribute(EXCEPTION_MESSAGE,   lMessage);
        // Any other value is used as a dispatcher path, and the target can read the throwable, id
        // and message from the request attributes set above.
        request.getRequestDispatcher(lExceptionHandling).forward(request,response);
        return;
      }
      catch (Throwable t){
          // Errors raised while reporting are only logged, together with the original error.
          log4j.error(ExceptionUtil.describe(t)+"\n\n\nWHEN HANDLING:\n\n"+ExceptionUtil.describe(throwable));
      }
  }
  

}
