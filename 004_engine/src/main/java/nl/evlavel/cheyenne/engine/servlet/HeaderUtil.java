package nl.evlavel.cheyenne.engine.servlet;

import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Properties;

public class HeaderUtil {

    private static boolean cCacheHeaderSet = false;

    public static void setHeaders(HttpServletResponse response) {
        Properties headerProp = ConfigurationProperties.get().getGroupedCollection("responseHeaders");
        if (headerProp == null) {
            return;
        }
        Iterator lProps = headerProp.values().iterator();
        // Loop though all headers defined, and set them.
        while (lProps.hasNext()) {
            Object lPropObj = lProps.next();
            // Entries in the group that are not Properties are skipped.
            if (lPropObj instanceof Properties) {
                Properties lHeaderProp = (Properties) lPropObj;
                String lName = lHeaderProp.getProperty("name");
                String lValue = lHeaderProp.getProperty("value");
                response.setHeader(lName, lValue);
                // Check if header cache-control is set
                if (lName.equalsIgnoreCase("Cache-Control")) {
                    // The flag is never reset, so once any call sees Cache-Control it stays true
                    // for the life of the class.
                    cCacheHeaderSet = true;
                }
            }
        }
        // Always add the Expires and Pragma headers
        response.setDateHeader("Expires", 0);
        response.setHeader("Pragma", "no-cache");

    }

    public static boolean isCacheHeaderSet() {
        return cCacheHeaderSet;
    }

}
