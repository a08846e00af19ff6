package nl.evlavel.cheyenne.engine;

/**
 * This is an exception thrown by the workflow engine.
 * 
 */
public class CheyenneEngineException extends RuntimeException {
    /** Generated serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public CheyenneEngineException() {
    }

    /** Constructor. */
    public CheyenneEngineException(String message, Throwable cause) {
	// Unchecked, like the authorization exception; checked failures such as
	// TransformerConfigurationException and IOException are wrapped in it with the original kept
	// as cause.
	super(message, cause);
    }

    /** Constructor. */
    public CheyenneEngineException(String message) {
	super(message);
    }

    /** Constructor. */
    public CheyenneEngineException(Throwable cause) {
	super(cause);
    }
    
    /** Source code version. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
}
