/*
 * Concatenates URL fragments in the order they are appended and, at finish, hands the result to
 * the dialog as its next URL.
 */
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class Redirect extends Component {

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	private static Logger log4j = Log4jUtil.createLogger();

    public Redirect()
    {
    	construct();
    }
   
    public Redirect( Dialog pDialog )
    {
    	super( pDialog );
    	construct();
    }
    
    private void construct()
    {
    	setLog4j( log4j );
    }

    
    // --------------------
    // StringBuilder
    // --------------------

    public void setStringBuilder(StringBuilder pStringBuilder) {
        iStringBuilder = pStringBuilder;
    }

    public StringBuilder getStringBuilder() {
        return iStringBuilder;
    }

    /**
     * finish does not clear this buffer, so a reused instance keeps earlier fragments;
     * setStringBuilder replaces the buffer outright.
     */
    private StringBuilder iStringBuilder = new StringBuilder();    
    

    // --------------------
    // API
    // --------------------

    public void append( String pUrl )
    {
        // Fragments are joined with no separator, so "page?id=" followed by "7" gives "page?id=7".
        getStringBuilder().append( pUrl );
        if ( log4j.isDebugEnabled() ) {
            log4j.debug("append: " + pUrl);
        }
    }
    
    @Override
    public void finish()
    {
        // If nothing was appended, the dialog receives an empty string as the next URL.
        getDialog().setNextUrl( getStringBuilder().toString() );
    }
}
