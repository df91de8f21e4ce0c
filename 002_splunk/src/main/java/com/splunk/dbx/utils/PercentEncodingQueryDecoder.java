package com.splunk.dbx.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PercentEncodingQueryDecoder {
    /**
     * This is a heuristic. An encoded query without "%20", such as "a%3Db", is reported as not
     * encoded.
     */
    public static boolean isQueryEncoded(String query) {
        // If there is whitespace in the query then it is unencoded
        if (query.indexOf(32) != -1) {
            return false;
        }
        // %20 is the encoding of whitespace. If it is present then it is encoded
        if (query.contains("%20")) {
            return true;
        }
        return false;
    }

    public static String decode(String encodedQuery) {
        try {
            // URLDecoder also turns "+" into a space, so a literal plus survives only if it was
            // written as "%2B".
            return URLDecoder.decode(encodedQuery, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every JVM supports UTF-8, so this branch is not reached in practice.
            throw new IllegalArgumentException(ex);
        }
    }
}
