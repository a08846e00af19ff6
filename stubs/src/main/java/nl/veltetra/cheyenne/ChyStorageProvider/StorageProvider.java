package nl.veltetra.cheyenne.ChyStorageProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import nl.zenvaro.util.ConfigurationProperties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the outside storage library's StorageProvider: stores uploaded files on disk, as
 * &lt;StorageProvider.folder&gt;/&lt;location&gt;/&lt;storage id&gt;/&lt;file name&gt;. The folder
 * defaults to the system's temporary folder; StorageProvider.maxFileSize and
 * StorageProvider.maxMemSize (bytes) bound an upload and what is held in memory.
 */
public class StorageProvider {

    private final File iFolder;
    private final AtomicLong iFileIds = new AtomicLong(System.currentTimeMillis());

    public StorageProvider() throws StorageProviderException {
        String lFolder = ConfigurationProperties.get().get("StorageProvider.folder");
        iFolder = new File(lFolder != null ? lFolder : System.getProperty("java.io.tmpdir"), lFolder != null ? "" : "chystorage");
        if (!iFolder.isDirectory() && !iFolder.mkdirs()) {
            throw new StorageProviderException("Storage folder cannot be made: " + iFolder, null);
        }
    }

    public long getMaxFileSize(String location) {
        return setting("maxFileSize", 10L * 1024 * 1024);
    }

    public long getMaxMemSize(String location) {
        return setting("maxMemSize", 64L * 1024);
    }

    private long setting(String name, long defaultValue) {
        String lValue = ConfigurationProperties.get().get("StorageProvider." + name);
        return lValue != null ? Long.parseLong(lValue) : defaultValue;
    }

    public FileContainer store(String location, InputStream content, String fileName, String contentType)
            throws StorageProviderException {
        String lStorageId = UUID.randomUUID().toString();
        File lFile = new File(new File(new File(iFolder, location == null ? "" : FilenameUtils.getName(location)),
                lStorageId), FilenameUtils.getName(fileName));
        try {
            FileUtils.copyInputStreamToFile(content, lFile);
        } catch (IOException e) {
            throw new StorageProviderException("Storing " + fileName + " failed", e);
        }
        return new FileContainer(lStorageId, iFileIds.incrementAndGet());
    }
}
