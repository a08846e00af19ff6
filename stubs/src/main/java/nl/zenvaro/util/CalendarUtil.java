package nl.zenvaro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stand-in for the outside library's CalendarUtil: calendars as text.
 */
public class CalendarUtil {

    /** The current time as yyyyMMddHHmmssSSS, for file names and numbers that sort by time. */
    public static String filePrefixLong() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date());
    }

    /** yyyy-MM-dd HH:mm:ss.SSS, or "null" without a calendar */
    public static String quickFormatCalendar(Calendar calendar) {
        if (calendar == null) {
            return "null";
        }
        SimpleDateFormat lFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        lFormat.setTimeZone(calendar.getTimeZone());
        return lFormat.format(calendar.getTime());
    }
}
