/*
 * Static string helpers for query text, elapsed-time display and null defaulting; none of them
 * keeps state.
 */
package com.splunk.dbx.connector.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DataUtils {

    private static final DecimalFormatSymbols US_LOCALE_DECIMAL_FORMAT = new DecimalFormatSymbols(Locale.US);

    /**
     * Trims first and then drops one trailing semicolon, so "SELECT 1 ;  " becomes "SELECT 1 " and
     * "SELECT 1;;" keeps one semicolon; null stays null.
     */
    public static String removeTrailingSemicolonInQuery(String uiQuery) {
        if (uiQuery != null) {
            String sql = uiQuery.trim();
            return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
        }
        return null;
    }

    /**
     * Divides by 1000.0 and keeps three decimals, so 1234 gives "1.234"; the US symbols keep the
     * dot separator whatever the default locale is.
     */
    public static String millisecondsToString(long time) {
        return new DecimalFormat("0.000", US_LOCALE_DECIMAL_FORMAT).format(time / 1000.0);
    }

    public static <T> T nvl(T check, T defaultValue) {
        if (check != null) {
            return check;
        }
        return defaultValue;
    }

}
