package nl.zenvaro.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside library's Base64: the standard Base64 alphabet, by the JDK's coder.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /** The UTF-8 bytes of the text, Base64-coded. */
    public static String encodeString(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
