package nl.zenvaro.util;

import java.util.Map;

/**
 * Stand-in for the outside library's CollectionUtil: a map as text, array values written out.
 */
public class CollectionUtil {

    public static String toString(Map<?, ?> map) {
        StringBuilder lResult = new StringBuilder("{");
        for (Map.Entry<?, ?> lEntry : map.entrySet()) {
            if (lResult.length() > 1) {
                lResult.append(", ");
            }
            Object lValue = lEntry.getValue();
            lResult.append(lEntry.getKey()).append('=')
                    .append(lValue instanceof Object[] ? ArrayUtil.toString((Object[]) lValue) : lValue);
        }
        return lResult.append('}').toString();
    }
}
