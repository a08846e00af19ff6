package nl.veltetra.cheyenne.ChyStorageProvider;

/**
 * Stand-in for the outside storage library's FileContainer: one stored file.
 */
public class FileContainer {

    private final String iStorageId;
    private final long iFileId;

    public FileContainer(String storageId, long fileId) {
        iStorageId = storageId;
        iFileId = fileId;
    }

    public String getStorageId() {
        return iStorageId;
    }

    public long getFileId() {
        return iFileId;
    }
}
