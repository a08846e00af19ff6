package nl.evlavel.cheyenne.engine;

/**
 * This is an exception thrown by the workflow engine when authorization
 * fails or is otherwise denied to the current user.
 * 
 */
public class CheyenneAuthorizationException extends RuntimeException {
    /** Generated serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public CheyenneAuthorizationException() {
    }

    /** Constructor. */
    public CheyenneAuthorizationException(String message, Throwable cause) {
	// Extends RuntimeException, so it passes through engine methods without a throws clause; the
	// wrapped cause stays available through getCause().
	super(message, cause);
    }

    /** Constructor. */
    public CheyenneAuthorizationException(String message) {
	super(message);
    }

    /** Constructor. */
    public CheyenneAuthorizationException(Throwable cause) {
	super(cause);
    }
    
    /** Source code version. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
}
