/*
 * Replaces newline, carriage return and tab characters with underscores so a logged value stays on
 * one line. A null input throws.
 */
package com.splunk.dbx.utils;

public class LogSanitizer {
    private LogSanitizer() {}

    public static String sanitize(String param) {
        return replaceLineBreaksCharacters(param);
    }

    private static String replaceLineBreaksCharacters(String param) {
        return param.replaceAll("[\n\r\t]", "_");
    }
}
