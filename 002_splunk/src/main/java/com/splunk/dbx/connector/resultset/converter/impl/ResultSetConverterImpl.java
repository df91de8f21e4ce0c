/*
 * Turns one column of the current result row into a string, giving an empty string for SQL NULL
 * and shortening long text to half of the configured maximum column value length.
 */
package com.splunk.dbx.connector.resultset.converter.impl;

import com.splunk.dbx.connector.ServerConfig;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ResultSetConverterImpl {

    public String getValue(int idx, ResultSet rs, ResultSetMetaData meta) throws SQLException {
        int maxLen = ServerConfig.INSTANCE.maxColumnValueLength() / 2;
        String value = rs.getString(idx);

        if (value == null) {
            return "";
        }

        // Suppose the configured maximum is 10, so maxLen is 5: "abcdefgh" becomes "ab..."
        // (abbreviate keeps maxLen characters including the ellipsis), and a value of exactly
        // length 5 is returned unchanged.
        if (value.length() >= maxLen) {
            return StringUtils.abbreviate(value, maxLen);
        }

        return value;
    }
}
