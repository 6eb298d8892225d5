/*
 * Formats the current time in UTC.
 */
package com.amazon.dcp.framework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * The current time formatted with the given pattern in UTC.
     */
    public static String getCurrentUTCTime(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device locale. A new formatter per call
        // means no formatter is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
