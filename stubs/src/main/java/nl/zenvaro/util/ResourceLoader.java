package nl.zenvaro.util;

import java.net.URL;

/**
 * Stand-in for the outside library's ResourceLoader: finds a resource on the class path.
 */
public class ResourceLoader {

    public static URL getResource(String name) {
        URL lURL = Thread.currentThread().getContextClassLoader() == null ? null
                : Thread.currentThread().getContextClassLoader().getResource(name);
        return lURL != null ? lURL : ResourceLoader.class.getClassLoader().getResource(name);
    }
}
