package nl.evlavel.cheyenne.engine;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Utility class for Dialog.
 * 
 */

public class DialogUtil {

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.12.2.1 $";
	private static Logger log4j = Log4jUtil.createLogger();

    // ---------------------------------------
    // Helper functions 
    // ---------------------------------------
    
    /**
     * Creates compiled XSLT templates for the given source, using the given
     * TransformerFactory class if one is specified.
     * 
     * @param pSource the XSLT source
     * @param transformerFactoryClassname class name of the TransformerFactory to use, or null for the default
     * @return the compiled templates
     */
    public static Templates createTemplatesFor( Source pSource, String transformerFactoryClassname )
    {
        // TransformerConfigurationException from compiling the source is rethrown as
        // CheyenneEngineException. Failures to load the named factory class become plain
        // RuntimeException, so callers can see two different exception types.
        try {
            TransformerFactory         lTransformerFactory = null;

            // Check for alternate TransformerFactory
            if ( transformerFactoryClassname != null )
            {
                try {
                    // The named class needs a no-argument constructor and must extend
                    // TransformerFactory. Otherwise one of the exceptions caught below or a
                    // ClassCastException propagates.
                    lTransformerFactory = (TransformerFactory)Class.forName(transformerFactoryClassname).newInstance();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException( e );
                } catch (InstantiationException e) {
                    throw new RuntimeException( e );
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException( e );
                }
            } 

            // Otherwise default (System property javax.xml.transform.TransformerFactory or default) is used
            if ( lTransformerFactory == null )
            {
                lTransformerFactory = TransformerFactory.newInstance();
            }

            if ( log4j.isDebugEnabled() )
            {
                log4j.debug("TransformerFactory=" + lTransformerFactory.getClass().getName() );
            }
            Templates lTemplates = lTransformerFactory.newTemplates( pSource );

            // This guards against factories that return null instead of throwing.
            if (lTemplates == null )
            {
                throw new CheyenneEngineException("XSLT not found");
            }
            return lTemplates;
        } catch (TransformerConfigurationException e) {
            throw new CheyenneEngineException( e );
        }
    }
   
    // ---------------------------------------
    // Properties 
    // ---------------------------------------
    
    public static Map<String, Integer> getDbTypes()
    {
        // The map is filled on the first call only. The same mutable instance is returned every
        // time, so changes made by one caller are seen by all later callers.
        if (iDbTypes.isEmpty() ) {
            iDbTypes.put( "oracle",     1 );
            iDbTypes.put( "postgresql", 2 );
            iDbTypes.put( "mysql",      3 );
        }
        return iDbTypes;
    }

    /**
     * This is initialised at class load, before any static method can be called from outside.
     */
    private static Map<String, Integer> iDbTypes = new HashMap<String, Integer>();

}
