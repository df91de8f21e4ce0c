/*
 * Converts the row the result set cursor is on into a list of strings, one per column from 1 to
 * columnCount. apply reads each column through getColumnValue, which picks a conversion from the
 * JDBC column type, then shortens it with limitColumnValue. A failed column read becomes a
 * placeholder text instead of an exception, so one bad column does not drop the row. The default
 * maximum length comes from ServerConfig.
 */
package com.splunk.dbx.connector.resultset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.splunk.dbx.connector.ServerConfig;
import com.splunk.dbx.connector.resultset.converter.ResultSetTimezoneConverter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowProcessor implements Function<ResultSet, List<String>> {
    protected final int columnCount;
    protected final int maxColumnLength;
    protected final ZoneId zoneId;

    private static final Logger logger = LoggerFactory.getLogger(RowProcessor.class);

    public RowProcessor(int columnCount, ZoneId zoneId) {
        this(columnCount, ServerConfig.INSTANCE.maxColumnValueLength(), zoneId);
    }

    @VisibleForTesting
    RowProcessor(int columnCount, int maxColumnLength, ZoneId zoneId) {
        this.columnCount = columnCount;
        this.maxColumnLength = maxColumnLength;
        this.zoneId = zoneId;
    }

    @Override
    public List<String> apply(ResultSet rs) {
        List<String> row = new ArrayList<>(columnCount);
        for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
            String columnValue = getColumnValue(columnIndex, rs);
            columnValue = limitColumnValue(columnValue);
            row.add(columnValue);
        }
        return row;
    }

    protected String limitColumnValue(String value) {
        if (value == null) {
            return null;
        }
        // Only half of maxColumnLength is kept; e.g. 10 gives maxLen 5 and "abcdefgh" becomes
        // "ab..." through abbreviate. abbreviate throws IllegalArgumentException when maxLen is
        // below 4 and the value is longer.
        int maxLen = maxColumnLength / 2;
        return value.length() > maxLen ? StringUtils.abbreviate(value, maxLen) : value;
    }

    private String getColumnValue(int columnIndex, ResultSet rs) {
        // Metadata is fetched outside the try, so a failure here escapes apply as a
        // RuntimeException rather than becoming a placeholder.
        ResultSetMetaData metadata = getMetadata(rs);
        ResultSetTimezoneConverter converter = new ResultSetTimezoneConverter();

        String columnValue;
        String typeName = null;
        try {
            typeName = metadata.getColumnTypeName(columnIndex);
            int columnType = metadata.getColumnType(columnIndex);
            switch (columnType) {
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // Going through BigDecimal avoids exponent notation: 12.500 gives "12.5" and
                    // 1E+3 gives "1000"; SQL NULL stays null.
                    BigDecimal decimal = rs.getBigDecimal(columnIndex);
                    columnValue = decimal == null ? null : decimal.stripTrailingZeros().toPlainString();
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // Without a zone the driver's own string form is used; with one, the value is
                    // read through a Calendar in that zone.
                    if (zoneId == null) {
                        columnValue = rs.getString(columnIndex);
                    } else {
                        columnValue = converter.applyTimezoneToColumn(rs, columnIndex, metadata.getColumnType(columnIndex), zoneId);
                    }
                    break;
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.BLOB:
                    // Binary content is not rendered; only the type name is reported.
                    columnValue = String.format("Non-Displayable Column Type %s", typeName);
                    break;
                default:
                    columnValue = getStringColumnValue(columnIndex, rs);
                    break;
            }
        } catch (Exception e) {
            // typeName is still null here if getColumnTypeName itself failed, so the text then
            // reads "type null".
            columnValue = String.format("Failed to load column with type %s", typeName);
            logger.error("Failed to read column:", e);
        }
        return columnValue;
    }

    /**
     * most RDBMs can read column value as string with JDBC driver;
     * if that fails, fall back to the column object's string form.
     */
    private String getStringColumnValue(int columnIndex, ResultSet rs) throws SQLException {
        String columnValue;
        try {
            columnValue = rs.getString(columnIndex);
        } catch (SQLException e) {
            ResultSetMetaData metadata = getMetadata(rs);
            logger.warn("Failed to retrieve result as string, column type {}, index {}", metadata.getColumnTypeName(columnIndex), columnIndex, e);

            // Fallback for drivers that cannot render the column type as a string.
            Object object = rs.getObject(columnIndex);
            columnValue = object.toString();
        }
        return columnValue;
    }

    private ResultSetMetaData getMetadata(ResultSet rs) {
        try {
            ResultSetMetaData metadata = null;
            metadata = rs.getMetaData();
            return metadata;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
