/*
 * Adapts the servlet dialog context to SOAP calls, where parameters come from a map filled through
 * setParameter rather than from the HTTP request. JDBC connections are borrowed from
 * session-scoped pools, and each one is remembered with its pool in a synchronized map so that
 * returnJdbcConnection can hand it back to the same pool. Templates lookup returns null and
 * redirectTo does nothing.
 */
package nl.evlavel.cheyenne.engine.SOAP;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;

import org.apache.log4j.Logger;

/**
 * Maintains most of the information that the Dialog Controllers need to do their
 * work.
 */
public class Context extends nl.evlavel.cheyenne.engine.servlet.Context
  implements nl.evlavel.cheyenne.engine.Context{

    public Context (HttpServletRequest pRequest,
                    HttpServletResponse pResponse,
                    ConfigurationProperties properties) {
        // look at the super as this is not really a servlet context
        super(pRequest, pResponse, properties,new HashMap<String, String[]>(),null);
    }

    private static Logger log4j = Log4jUtil.createLogger();

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.engine.servlet.Context#borrowJdbcConnection(java.lang.String)
     */
    @Override
    public Connection borrowJdbcConnection(String id) {
      JdbcConnectionPool lJdbcConnectionPool = (JdbcConnectionPool)JdbcConnectionPoolFactoryServletUtils.getConnectionPool(iRequest.getSession(),id);
      Connection lConnection = lJdbcConnectionPool.borrowConnection();
      // Keyed by the connection object itself; returnJdbcConnection finds the lending pool only
      // through this entry.
      iConnectionToPool.put(lConnection,lJdbcConnectionPool);
      if (log4j.isDebugEnabled()) log4j.debug("getJdbcConnection for "+id+ " -> "+lConnection);
      return lConnection;
    }

    /**
     * Collections.synchronizedMap makes each single put, get and remove atomic; an entry exists
     * only between borrow and return.
     */
    Map<Connection,JdbcConnectionPool> iConnectionToPool = Collections.synchronizedMap(new HashMap<Connection,JdbcConnectionPool>());

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.engine.servlet.Context#getConfigurationParameter(java.lang.String)
     */
    @Override
    public String getConfigurationParameter(String key) {
      // Configured properties win, and REMOTE_ADDR is only a fallback: with no REMOTE_ADDR
      // property the client's IP address from the request is returned.
      String lResult = iProperties.get(key);
      if (lResult != null) return lResult;
      if ("REMOTE_ADDR".equals(key)) return iRequest.getRemoteAddr();
      return null;

    }

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.engine.servlet.Context#getOutputWriter()
     */
    @Override
    public PrintWriter getOutputWriter() {
      return iOutputWriter;
    }

    // we overwrite to handle the SOAP parameters
    @Override
    public String[] getParameter(String name) {
        if (iParameters.containsKey(name)) return iParameters.get(name);
        return null;
    }

    public void setParameter(String name, String value) {
        // Wraps the value as a one-element array and replaces any earlier value under the same
        // name.
        iParameters.put(name,new String[]{value});
    }

    @Override
    public Templates getTemplates(String id) {
        return null;
    }

    @Override
    public void redirectTo(String url, Dialog currentDialog) {
    }

    @Override
    public void returnJdbcConnection(Connection value) {
        if (log4j.isDebugEnabled()) log4j.debug("returnJdbcConnection "+value);
        // The connection must have been borrowed through this same context, and its entry is
        // removed once the pool takes it back.
        JdbcConnectionPool lJdbcConnectionPool = iConnectionToPool.get(value);
        lJdbcConnectionPool.returnConnection(value);
        iConnectionToPool.remove(value);
    }

    @Override
    public String writeContextLog() {
        String lRetVal="";

        // Writes only the first value of each parameter, one tab-indented line each; for example,
        // setParameter("id","7") yields "\tid = 7\n".
        for (String lKey : iParameters.keySet()){
            String[] lValues = iParameters.get(lKey);
            lRetVal+="\t"+lKey+" = "+lValues[0]+"\n";
        }
        return lRetVal;
    }
}
