/*
 * Caps a column's text at half the configured maximum and turns a null into an empty string. It
 * reads the raw column only when no earlier processor in the chain produced a value.
 */
package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Process column and limits its length to half of the configured maximum,
 * abbreviating longer values with an ellipsis.
 */
public class LimitedColumnLengthProcessor implements ColumnProcessor {
    private final int maxColumnLength;

    public LimitedColumnLengthProcessor(int maxColumnLength) {
        this.maxColumnLength = maxColumnLength;
    }

    @Override
    public String transform(ResultSet rs, int columnIndex, int columnType, String previousValue) throws SQLException {
        String value = previousValue != null ? previousValue : rs.getString(columnIndex);

        if (value == null) {
            return "";
        }

        // Example: a maximum of 20 gives 10, so a 15-character value becomes its first 7
        // characters plus "...". StringUtils.abbreviate rejects widths under 4, so a maximum below
        // 8 makes any over-long value throw.
        int maxLen = maxColumnLength / 2;

        if (value.length() > maxLen) {
            return StringUtils.abbreviate(value, maxLen);
        }

        return value;
    }
}
