package nl.zenvaro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the outside library's ConfigurationProperties: the one configuration file of the
 * program, a Java properties file. It is the file named by the system property
 * "cheyenne.configuration", or else "cheyenne.properties" on the class path; without either the
 * configuration is empty.
 */
public class ConfigurationProperties {

    public static final String SYSTEM_PROPERTY = "cheyenne.configuration";
    public static final String RESOURCE = "cheyenne.properties";

    private static ConfigurationProperties cInstance = null;

    private final java.util.Properties iProperties = new java.util.Properties();

    /** The configuration, loaded on the first call. */
    public static synchronized ConfigurationProperties get() {
        if (cInstance == null) {
            cInstance = new ConfigurationProperties();
        }
        return cInstance;
    }

    private ConfigurationProperties() {
        try {
            String lFile = System.getProperty(SYSTEM_PROPERTY);
            URL lURL = lFile != null ? new File(lFile).toURI().toURL() : ResourceLoader.getResource(RESOURCE);
            if (lURL != null) {
                try (InputStream lInputStream = lURL.openStream()) {
                    iProperties.load(lInputStream);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Configuration could not be read", e);
        }
    }

    /** The value of the key, null when it is not set. */
    public String get(String key) {
        String lValue = iProperties.getProperty(key);
        return lValue == null ? null : lValue.trim();
    }

    /** The key under the owner's class name first ("a.b.Owner.key"), then the bare key. */
    public String get2(Object owner, String key) {
        String lValue = get(owner.getClass().getName() + "." + key);
        return lValue != null ? lValue : get(key);
    }

    /** The settings prefix.&lt;name&gt;, by name. */
    public Properties getCollection(String prefix) {
        Properties lResult = new Properties();
        for (String lKey : iProperties.stringPropertyNames()) {
            if (lKey.startsWith(prefix + ".")) {
                lResult.setProperty(lKey.substring(prefix.length() + 1), get(lKey));
            }
        }
        return lResult;
    }

    /** The settings prefix.&lt;group&gt;.&lt;field&gt;, as one Properties of fields per group. */
    public Properties getGroupedCollection(String prefix) {
        Properties lResult = new Properties();
        Properties lCollection = getCollection(prefix);
        for (String lKey : lCollection.stringPropertyNames()) {
            int lDot = lKey.indexOf('.');
            if (lDot > 0) {
                String lGroup = lKey.substring(0, lDot);
                if (!lResult.containsKey(lGroup)) {
                    lResult.put(lGroup, new Properties());
                }
                ((Properties) lResult.get(lGroup)).setProperty(lKey.substring(lDot + 1), lCollection.getProperty(lKey));
            }
        }
        return lResult;
    }

    /** The application name, which must equal the compiler's -a. */
    public String getApplicationName() {
        return get("applicationName");
    }
}
