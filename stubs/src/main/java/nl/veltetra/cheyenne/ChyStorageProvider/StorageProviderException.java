package nl.veltetra.cheyenne.ChyStorageProvider;

/**
 * Stand-in for the outside storage library's exception: storing a file failed.
 */
public class StorageProviderException extends Exception {
    private static final long serialVersionUID = 1L;

    public StorageProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
