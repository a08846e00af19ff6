package nl.zenvaro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the outside library's StringUtil: the string helpers the project calls.
 */
public class StringUtil {

    /** True for "true", "yes", "on", "y", "j", "ja" and "1", in any case. */
    public static boolean equalsTrueInSomeForm(String value) {
        if (value == null) {
            return false;
        }
        String lValue = value.trim().toLowerCase();
        return lValue.equals("true") || lValue.equals("yes") || lValue.equals("on") || lValue.equals("y")
                || lValue.equals("j") || lValue.equals("ja") || lValue.equals("1");
    }

    /** The text escaped for use between the double quotes of a Java string literal. */
    public static String escapeJavaLiteral(String value) {
        return StringEscapeUtils.escapeJava(value);
    }

    /** The text encoded for a URL, in UTF-8. */
    public static String escapeURL(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Keeps only the characters of value that occur in allowed. */
    public static String filter(String value, String allowed) {
        StringBuilder lResult = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (allowed.indexOf(c) >= 0) {
                lResult.append(c);
            }
        }
        return lResult.toString();
    }

    /** The values joined by the separator; null values are left empty. */
    public static String makeCSV(String separator, String[] values) {
        StringBuilder lResult = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            lResult.append(i > 0 ? separator : "").append(values[i] == null ? "" : values[i]);
        }
        return lResult.toString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String repeat(String value, int count) {
        return StringUtils.repeat(value, count);
    }

    /** Replaces every occurrence of search, taken literally. */
    public static String replace(String value, String search, String replacement) {
        return StringUtils.replace(value, search, replacement);
    }

    /** Replaces the first occurrence of search, taken literally. */
    public static String replaceFirst(String value, String search, String replacement) {
        return StringUtils.replaceOnce(value, search, replacement);
    }

    /** The parts between the delimiter characters; empty parts are left out, null gives none. */
    public static String[] tokenizeDelimitedToArray(String value, String delimiters) {
        List<String> lParts = new ArrayList<String>();
        if (value != null) {
            StringTokenizer lTokenizer = new StringTokenizer(value, delimiters);
            while (lTokenizer.hasMoreTokens()) {
                lParts.add(lTokenizer.nextToken());
            }
        }
        return lParts.toArray(new String[lParts.size()]);
    }
}
