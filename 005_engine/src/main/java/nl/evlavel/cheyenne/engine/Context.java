package nl.evlavel.cheyenne.engine;

import java.io.PrintWriter;
import java.sql.Connection;

import javax.xml.transform.Templates;

/**
 * This interface describes the Context into which a dialog runs. It describes
 * the interaction points with the outside world (webserver or simulator).
 * 
 */
public interface Context {
    /** Source code version. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.10.2.1 $";

    /** Return a parameter from the request.
     * If there are multiple occurrences of a parameter with the same name, then
     * multiple results are returned. If a comma separator is found within
     * a String value, then this is not treated as a separator.
     * 
     * @param name    The name of the parameter to return.
     * @return        The values of the parameter
     */
    public String[] getParameter(String name);
    
    /**
     * Return the value of a configuration parameter.
     * 
     * @param name The name of the configuration parameter to return the value of.
     * @return The value of the configuration parameter, null if none
     */
    public String getConfigurationParameter(String name);
    
    /**
     * Get the output writer to write to.
     * 
     * @return The output writer to write to.
     */
    public PrintWriter getOutputWriter();
    
    /**
     * Borrow a Connection from the JDBC connection pool.
     * 
     * @param name Name (URL) of the database to connect to.
     * @return The connection requested (possibly from the pool).
     */
    public Connection borrowJdbcConnection(String name);
    
    /**
     * Return the JDBC connection to the pool.
     * 
     * @param conn The connection to return
     */
    public void returnJdbcConnection(Connection conn);
    
    /**
     * Returns a Templates() object for the requested valueName. The valueName
     * uniquely identifies a context-level variable referring to a stylesheet.
     * The context contains an appropriate mapping of the context-level variable
     * to a Source.
     * 
     * @param valueName   The name/id of the stylesheet to return a Templates object of.
     * @return  Templates 
     */
    public Templates getTemplates(String valueName);
    
    /**
     * Redirect the client to a different address, specified by the valueName. The
     * Dialog object is passed in order to determine information about the files
     * present in the dialog context.
     * 
     * @param valueName The name of the target address
     * @param aCheyenneDialog The Dialog in which the context runs
     */
    public void redirectTo(String valueName, Dialog aCheyenneDialog);
    
    /**
     * Called in rare cases. Has the Context writing logging information. Normally
     * the Context does not have to write logging information itself as the Dialog
     * does this. 
     * 
     * @return The context log, null if none
     */
    public String writeContextLog();
    
    /** Set something in the request scope. */
    public void setRequest(String name, Object value);
    
    /** Get something from the request scope. */
    public Object getRequest(String name);
    
    /** Set something in the session scope. */
    public void setSession(String name, Object value);
    
    /** Get something from the session scope. */
    public Object getSession(String name);
    
    /** Set something in the application scope. */
    public void setApplication(String name, Object value);
    
    /** Get something from the application scope. */
    public Object getApplication(String name);
    
    /** Get the integer type constants for JDBC. */
    public int getJdbcType(String name);
}
