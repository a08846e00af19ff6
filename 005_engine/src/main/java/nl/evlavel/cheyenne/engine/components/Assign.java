/*
 * Stores a named value for a Dialog under a scope of request, flash, session or application. In
 * legacy mode each value goes straight to the dialog. Otherwise start creates an SQLDataSet
 * carrying this component's scope and registers it with the dialog, and each assign adds an entry
 * to it, so start must run before assign. quickAssign runs the whole start, assign, finish
 * sequence for a single variable.
 */
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class Assign extends Component {

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.13.2.2 $";
	private static Logger log4j = Log4jUtil.createLogger();

    public Assign()
    {
    	construct();
    }
   
    public Assign( Dialog pDialog )
    {
    	super( pDialog );
    	construct();
    }
    
    private void construct()
    {
    	setLog4j( log4j );
    }
    
    
    // --------------------
    // Default
    // --------------------

    public Object getDefault() {
        return iDefault;
    }

    public void setDefault(Object pDefault)
    {
        iDefault = pDefault;
    }

    private Object iDefault = null;
    
    
    // --------------------
    // Scope
    // --------------------

    public String getScope() { return iScope; } 
    public void setScope(String pScope) {
    	// Lowercasing first makes the check case-insensitive, so "Session" is stored as "session";
    	// a null argument fails here, and an unlisted value throws while the previous scope is
    	// kept.
    	pScope = pScope.toLowerCase();
    	if ( !SCOPE_REQUEST.equals(pScope) && !SCOPE_FLASH.equals(pScope) && !SCOPE_SESSION.equals(pScope) && !SCOPE_APPLICATION.equals(pScope) ) {
    		throw new IllegalArgumentException("Scope is one of: request, flash, session, application");
    	}
    	iScope = pScope; 
    } 
    private String iScope = SCOPE_REQUEST;
    
    public static final String SCOPE_REQUEST     = "request";
    public static final String SCOPE_FLASH       = "flash";
    public static final String SCOPE_SESSION     = "session";
    public static final String SCOPE_APPLICATION = "application";
    
    
    // --------------------
    // Start / Finish
    // --------------------

    @Override
    public void start()
    {
        // The scope is copied into the data set only at this point, so calling setScope after
        // start does not change the registered data set.
        if (!getDialog().getLegacyMode()) {
            iDataSet = new SQLDataSet();
            iDataSet.setScope(getScope());
            getDialog().registerDataSet(iDataSet);
        }
    }

    private SQLDataSet iDataSet = null;

    
    // --------------------
    // Assign
    // --------------------
    
    public void assign(String var, Object value)
    {
    	// Reset to default if empty
    	if ( value == null || (value instanceof String && ((String) value).length() == 0) ) {
    		// Only null and zero-length strings count as empty; whitespace or non-string values
    		// are kept, and the default itself may be null.
    		value = getDefault();
    	}
    	if (getDialog().getLegacyMode()) {
            getDialog().setAssign(var, value);
        } else {
            iDataSet.add(new nl.evlavel.cheyenne.engine.support.Assign( var, value ));
        }
    }
    

    public static void quickAssign(Dialog pDialog, String pScope, String var, Object value)
    {
    	Assign lAssign = new Assign(pDialog);
    	// A null scope keeps the request default; the scope must be set before start, which copies
    	// it into the data set.
    	if ( pScope != null ) { 
    		lAssign.setScope( pScope );
    	}
    	lAssign.start();
        lAssign.assign( var, value );
        lAssign.finish();    	
    }
}
