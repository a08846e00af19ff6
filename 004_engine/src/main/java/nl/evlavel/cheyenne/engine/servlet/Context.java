package nl.evlavel.cheyenne.engine.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamSource;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.DialogUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;

import org.apache.log4j.Logger;

/**
 * Servlet implementation of the Dialog Engine Context interface.
 */
public class Context implements nl.evlavel.cheyenne.engine.Context
{
  /**
  * Serial version UID.
  */
  private static final long serialVersionUID = 1L;

  public static final String SOURCECODE_VERSION = "$Revision: 1.32.2.2 $";

  /** LOG4J logger instance */
  private static  Logger log4j =  Log4jUtil.createLogger();

  /**
   * The current request object.
   */
  protected HttpServletRequest iRequest;

  /**
   * The current response object.
   */
  protected HttpServletResponse iResponse;

  /**
   * The properties with which this Engine is configured.
   */
  protected ConfigurationProperties iProperties;

  /**
   * The parameters of the current request.
   */
  protected Map<String,String[]> iParameters;

  /**
   * The output writer used to give output to the user.
   */
  protected PrintWriter iOutputWriter;

  /**
   * Construct a new Dialog Engine context.
   * @param request The request context to use.
   * @param response The response context to use.
   * @param properties The property set to use.
   * @param parameters The URL parameters to use.
   * @param outputWriter The output writer to use.
   */
  public Context(HttpServletRequest request, HttpServletResponse response,
                 ConfigurationProperties properties,Map<String,String[]> parameters,
                 PrintWriter outputWriter)
  {
    iRequest = request;
    iResponse = response;
    iProperties = properties;
    iParameters = parameters;
    iOutputWriter = outputWriter;
  }

  /**
   * Retrieve the value of a configuration parameter.
   * Looks in the request, the session, the servlet context and the properties, then falls back to defaults.
   * @param key The key to retrieve.
   * @return The reference to the requested configuration parameter.
   */
  @Override
  public String getConfigurationParameter(String key)
  {
    // Scopes are searched in a fixed order: request attribute, session attribute, servlet context
    // attribute, configuration properties, then the built-in defaults below. The first non-null
    // value wins, so a value in a narrower scope overrides a broader one. A non-String attribute
    // stored under the key throws ClassCastException.
    String lResult = (String)iRequest.getAttribute(key);
    if ( log4j.isDebugEnabled() ) log4j.debug("iRequest.getAttribute("+key+") = "+lResult);
    if (lResult != null) return lResult;

    // The no-argument getSession() creates a session if the request has none, so a lookup past the
    // request scope always leaves a session behind.
    lResult = (String)iRequest.getSession().getAttribute(key);
    if ( log4j.isDebugEnabled() ) log4j.debug("iRequest.getSession().getAttribute("+key+" ) = "+lResult);

    if (lResult != null) return lResult;

    lResult = (String)iRequest.getSession().getServletContext().getAttribute(key);
    if ( log4j.isDebugEnabled() ) log4j.debug("iRequest.getSession().getServletContext().getAttribute("+key+" ) = "+lResult);
    if (lResult != null) return lResult;

    lResult = iProperties.get(key);
    if ( log4j.isDebugEnabled() ) log4j.debug("iProperties.get("+key+" ) = "+lResult);
    if (lResult != null) return lResult;

    // Defaults are reached only when no scope and no property holds the key. Setting any of these
    // keys in a scope replaces the computed default.
    if ( log4j.isDebugEnabled() ) log4j.debug(""+key+" checking defaults");

    // defaults
    if ("DD_URL".equals(key)) return iRequest.getRequestURL()+"?cddid";
    if ("DD_EXE".equals(key)) return "cheyenne?";
    // This is the request URL up to, but not including, its last slash. For example, a URL ending
    // in "/app/cheyenne" yields everything before "/cheyenne".
    if ("DD_PUB_BASE_URL".equals(key)) return iRequest.getRequestURL().substring(0,iRequest.getRequestURL().lastIndexOf("/"));
    if ("DD_STYLE_DEFAULT".equals(key)) return "main";
    if ("DD_SUB_NAME".equals(key)) return "";
    // Unauthenticated requests report the user name "anonymous".
    if ("cusername".equals(key)) return iRequest.getUserPrincipal() == null ? "anonymous" :  iRequest.getUserPrincipal().getName();
    if ("SESSIONID".equals(key)) return iRequest.getSession().getId();

    if ( log4j.isDebugEnabled() ) log4j.debug(""+key+" not found");
    return null;
  }

  /**
   * Retrieve the output writer for this request/response context.
   * @return The output writer for this request/response context.
   */
  @Override
  public PrintWriter getOutputWriter()
  {
    return iOutputWriter;
  }

  /**
   * Retrieve the parameter/values of a set of values for the given key.
   * @param key The name of the request parameter.
   * @return The paramter/values set for the given key.
   */
  @Override
  public String[] getParameter(String key)
  {
    // Returns null for a parameter that is absent from the map.
    return iParameters.get(key);
  }

  /**
   * Borrow a JDBC connection from the connection pool
   * @param id The identifier of the connection pool to use.
   * @return A reference to a JDBC connection.
   */
  @Override
  public Connection borrowJdbcConnection(String id)
  {
    // Each borrowed connection is recorded with its pool, so that returnJdbcConnection hands it
    // back to the pool it came from.
    JdbcConnectionPool lJdbcConnectionPool = (JdbcConnectionPool)JdbcConnectionPoolFactoryServletUtils.getConnectionPool(iRequest.getSession(),id);
    Connection lConnection = lJdbcConnectionPool.borrowConnection();

    iConnectionToPool.put(lConnection,lJdbcConnectionPool);

    if ( log4j.isDebugEnabled() ) log4j.debug("getJdbcConnection for " +id+" -> "+lConnection);

    return lConnection;
  }

  /**
   * This map belongs to one Context instance, so a connection must be returned through the same
   * Context that lent it.
   */
  Map<Connection,JdbcConnectionPool> iConnectionToPool = Collections.synchronizedMap(new HashMap<Connection,JdbcConnectionPool>());

  @Override
  public void returnJdbcConnection(Connection value)
  {
    // The value must have been borrowed through this Context and not yet returned. Otherwise the
    // pool lookup yields null and the call throws NullPointerException.
    if ( log4j.isDebugEnabled() ) log4j.debug("returnJdbcConnection "+value);

    iConnectionToPool.get(value).returnConnection(value);
    iConnectionToPool.remove(value);
  }

  /**
   * Returns the cached or newly compiled style sheet WEB-INF/xslt/&lt;id&gt;.xsl, or null if it does not exist.
   */
  @Override
  public Templates getTemplates(String id)
  {
    // The cache is static and shared by every Context. Once a sheet is compiled, edits to its file
    // are not picked up until destroy clears the cache.
    Templates lTemplates = cTemplates.get(id);
    if (lTemplates != null) return lTemplates;

    try
    {
      String lFileName = iRequest.getSession().getServletContext().getRealPath("WEB-INF/xslt/" + id + ".xsl");
      // getRealPath returns null when the web application is not served from an unpacked
      // directory. In that case no style sheet is available.
      if (lFileName == null) return null;
      File lFile = new File(lFileName);
      if (!lFile.exists()) return null;

      String lTransformerFactoryClassName = getConfigurationParameter("javax.xml.transform.TransformerFactory");
      // A missing or empty setting falls back to the Xalan factory class.
      if (lTransformerFactoryClassName == null || lTransformerFactoryClassName.length() == 0) lTransformerFactoryClassName="org.apache.xalan.processor.TransformerFactoryImpl";

      if ( log4j.isDebugEnabled() ) log4j.debug("lTransformerFactoryClassName=" + lTransformerFactoryClassName);
      // The file name is passed as the system id so that relative xsl:include and xsl:import
      // references resolve against the sheet's own directory.
      FileInputStream lInputStream = new FileInputStream(lFileName);
      try
      {
        lTemplates = DialogUtil.createTemplatesFor(new StreamSource(lInputStream, lFileName), lTransformerFactoryClassName);
      }
      finally
      {
        IOUtil.close(lInputStream);
      }

      cTemplates.put(id, lTemplates);

      return lTemplates;
    }
    catch (FileNotFoundException e)
    {
      // This is reached only if the file disappears between the exists check and the open.
      throw new RuntimeException(e);
    }
  }

  /**
   * All style sheets that have been used.
   */
  private static final Map<String,Templates> cTemplates = Collections.synchronizedMap(new HashMap<String,Templates>());

  /**
   * Redirects to the given url, or to the current dialog when url is null.
   */
  @Override
  public void redirectTo(String url, Dialog currentDialog)
  {
    try
    {
      if (url == null)
      {
        // A null url reloads the current dialog and keeps the original query string after its id.
        url = "cddid=" + currentDialog.getIdFull() + (iRequest.getQueryString() == null ? "" : "&" + iRequest.getQueryString());
      }

      // With the default DD_EXE this gives, for example, "cheyenne?cddid=A&x=1".
      url = getConfigurationParameter("DD_EXE") + url;

      if(! currentDialog.getLegacyMode())
      {
        if ( log4j.isDebugEnabled() ) log4j.debug("sendRedirect: " + url);
        // The session attribute key is the prefix "DialogRedirect" followed by the full target
        // url, and the value is the url itself.
        iRequest.getSession().setAttribute("DialogRedirect"+url, url);
        iResponse.sendRedirect(url);
      }
      else
      {
        // Legacy mode forwards instead of redirecting, marking the request with the forceGet attribute.
        if ( log4j.isDebugEnabled() ) log4j.debug("setting forceGet attribute");
        // A forward reuses the same request object, so this attribute is still visible to the
        // dialog that handles the forwarded request. Only its presence matters; the value is
        // empty.
        iRequest.setAttribute(FORCE_GET, "");

        if ( log4j.isDebugEnabled() ) log4j.debug("forward: " + url);
        iRequest.getRequestDispatcher(url).forward(iRequest, iResponse);
      }
    }
    catch (IOException e)
    {
      throw new CheyenneEngineException(e);
    }
    catch (ServletException e)
    {
      throw new CheyenneEngineException(e);
    }
  }

  /**
   * Force get parameters. 
   * 
   * Request attribute that is set when a legacy mode dialog is forwarded.
   */
  public static final String FORCE_GET = Context.class.getName() + "..forceGet";

  /**
   * Returns an overview of all parameters maintained by this Context.
   * This is utility method that can be used for debugging purposes.
   */
  @Override
  public String writeContextLog()
  {
    // Each parameter gets one tab-indented line. A single value prints as "k = v", several values
    // print as "k = {a,b}", and an empty array prints as "k = {}".
    String lRetVal="";
    for (String lKey : iParameters.keySet())
    {
      String[] lValues = iParameters.get(lKey);

      if (lValues.length == 1)
      {
        lRetVal+="\t"+lKey+" = "+lValues[0]+"\n";
        continue;
      }

      lRetVal += "\t"+lKey+" = {";
      for (int i=0; i < lValues.length; i++)
      {
        lRetVal += (i==0 ? "" : ",") + lValues[i];
      }
      lRetVal += "}\n";
    }
    return lRetVal;
  }

  @Override
  public void setRequest(String id, Object value)
  {
    // Passing null removes the attribute instead of storing null. The session and application
    // setters follow the same rule.
    if (value == null) iRequest.removeAttribute(id);
    else iRequest.setAttribute(id, value);
  }

  @Override
  public Object getRequest(String id)
  {
    return iRequest.getAttribute(id);
  }

  @Override
  public void setSession(String id, Object value)
  {
    if (value == null) iRequest.getSession().removeAttribute(id);
    else iRequest.getSession().setAttribute(id, value);
  }

  @Override
  public Object getSession(String id)
  {
    return iRequest.getSession() == null ? null : iRequest.getSession().getAttribute(id);
  }

  @Override
  public void setApplication(String id, Object value)
  {
    if (value == null) iRequest.getSession().getServletContext().removeAttribute(id);
    else iRequest.getSession().getServletContext().setAttribute(id, value);
  }

  @Override
  public Object getApplication(String id)
  {
    return iRequest.getSession() == null ? null : iRequest.getSession().getServletContext().getAttribute(id);
  }

  // Get JDBC type; known types are cached per connection id.
  @Override
  public int getJdbcType(String id)
  {
    // Returns 0 for a product name unknown to DialogUtil.getDbTypes and -1 on SQLException.
    // Neither result is cached, so the next call borrows a connection and retries.
    int lJdbcType = 0;
    String lProductName = null;
    if ( log4j.isDebugEnabled() ) log4j.debug("Getting Database type for: " +id);

    if(iJdbcTypes.containsKey(id))
     {
       lJdbcType = iJdbcTypes.get(id).intValue();
     }
     else
     {
       // Get connection from pool and find database name in DatabaseMetaData.
       Connection lConnect = borrowJdbcConnection(id);
       // The finally block returns the connection to its pool on both success and failure.
       try
       {
         // The name is lower-cased because the keys in getDbTypes are matched in lower case.
         lProductName = lConnect.getMetaData().getDatabaseProductName().toLowerCase();
         if ( log4j.isDebugEnabled() ) log4j.debug("Database productname: " + lProductName);
         if(DialogUtil.getDbTypes().containsKey(lProductName))
         {
           lJdbcType = DialogUtil.getDbTypes().get(lProductName).intValue();
           iJdbcTypes.put(id, lJdbcType);
           if ( log4j.isDebugEnabled() ) log4j.debug("Database type id: " + lJdbcType);
         }
       }
       catch(SQLException e)
       {
         lJdbcType = -1;
         log4j.warn("Datebase type not found");
       }
       finally{returnJdbcConnection(lConnect);}
     }
     return lJdbcType;
  }

  /**
   * Map containing the JDBC type id per connection id.
   */
  private Map<String,Integer> iJdbcTypes = new HashMap<String,Integer>();

  /**
   * This clears the static style sheet cache for every Context, not just this one.
   */
  public void destroy()
  {
    cTemplates.clear();
    iJdbcTypes.clear();
  }
}
