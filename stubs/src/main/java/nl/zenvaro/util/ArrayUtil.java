package nl.zenvaro.util;

import java.util.Arrays;

/**
 * Stand-in for the outside library's ArrayUtil: an array as text.
 */
public class ArrayUtil {

    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }
}
