/*
 * Renders DECIMAL, DOUBLE, FLOAT and NUMERIC columns as plain decimal text read straight from the
 * result set. Other column types pass through as the previous processor's value or the raw column
 * string.
 */
package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;

/**
 * Convert a numeric column to String.
 *
 */
public class NumericColumnProcessor implements ColumnProcessor {

    private static final Set<Integer> numericTypes = Set.of(
            Types.DECIMAL,
            Types.DOUBLE,
            Types.FLOAT,
            Types.NUMERIC
    );

    @Override
    public String transform(ResultSet rs, int columnIndex, int columnType, String previousValue) throws SQLException {
        String columnValue = null;

        // Numeric columns ignore previousValue and return null for SQL NULL. For example, 12.500
        // becomes "12.5" and 1E+3 becomes "1000", so the output never uses scientific notation.
        if (numericTypes.contains(columnType)) {
            BigDecimal numericValue = rs.getBigDecimal(columnIndex);
            if (numericValue != null) {
                columnValue = numericValue.stripTrailingZeros().toPlainString();
            }
        } else {
            columnValue = previousValue != null ? previousValue : rs.getString(columnIndex);
        }

        return columnValue;
    }
}
