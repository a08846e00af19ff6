package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the outside library's ExceptionUtil: a throwable as text, stack trace included.
 */
public class ExceptionUtil {

    public static String describe(Throwable throwable) {
        StringWriter lStringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(lStringWriter));
        return lStringWriter.toString();
    }
}
