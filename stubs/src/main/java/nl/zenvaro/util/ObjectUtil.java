package nl.zenvaro.util;

import java.util.Objects;

/**
 * Stand-in for the outside library's ObjectUtil: null-safe equality.
 */
public class ObjectUtil {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
