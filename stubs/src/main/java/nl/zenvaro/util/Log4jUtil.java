package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the outside library's Log4jUtil: loggers named after the class that asks for them.
 */
public class Log4jUtil {

    /** The logger named after the calling class. */
    public static Logger createLogger() {
        return Logger.getLogger(callerClassName());
    }

    /** The logger named after the calling class plus the suffix, e.g. "a.b.Sql" + ".sql". */
    public static Logger createLogger(String suffix) {
        return Logger.getLogger(callerClassName() + suffix);
    }

    private static String callerClassName() {
        // [0] is callerClassName, [1] createLogger, [2] the class that called createLogger
        return new Throwable().getStackTrace()[2].getClassName();
    }
}
