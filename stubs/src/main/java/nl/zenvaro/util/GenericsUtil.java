package nl.zenvaro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside library's GenericsUtil: typed collection factories.
 */
public class GenericsUtil {

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<T>();
    }
}
