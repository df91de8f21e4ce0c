/*
 * Converts between dates and text. generate formats a date to millisecond precision in the default
 * time zone. The parse methods return the current time instead of throwing when parsing fails.
 */
package com.splunk.dbx.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampUtils {
    private final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String generate(java.util.Date date) {
        // A new SimpleDateFormat is created on each call because instances of that class are not
        // thread-safe.
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
    }

    public static Date parseDate(String string, String format) {
        Date result;
        try {
            // The format "epoch" means the text is milliseconds since the Unix epoch, so "1000"
            // gives one second past it.
            if ("epoch".equals(format)) {
                result = new Date(Long.parseLong(string));
            } else {
                result = new SimpleDateFormat(format).parse(string);
            }
        } catch (Exception ex) {
            // Any failure here, such as a null string or a bad pattern, falls through to the
            // current time.
            result = new Date();
        }
        return result;
    }

    public static Timestamp parseTimestamp(String string, String format) {
        Timestamp result;
        try {
            // This method has no "epoch" case; that pattern fails to parse and falls back to the
            // current time.
            result = new Timestamp(new SimpleDateFormat(format).parse(string).getTime());
        } catch (Exception ex) {
            result = new Timestamp(System.currentTimeMillis());
        }
        return result;
    }
}
