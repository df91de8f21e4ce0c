/*
 * Builds one header string per result-set column in the form table.column.type from JDBC
 * ResultSetMetaData. Dots inside table and column names become tabs, so the two separating dots
 * stay unambiguous.
 */
package com.splunk.dbx.connector.utils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetadataUtils {

    private static final Logger logger = LoggerFactory.getLogger(MetadataUtils.class);

    /**
     * JDBC columns are 1-based, hence the loop runs from 1 to columnCount; the list keeps column
     * order.
     */
    public static List<String> toHeaders(ResultSetMetaData meta) throws SQLException {
        final int columnCount = meta.getColumnCount();
        List<String> rec = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            rec.add(toHeader(meta, i));
        }
        return rec;
    }

    public static String toHeader(ResultSetMetaData meta, int i) throws SQLException {
        String tableName = getTableName(meta, i);
        String columnName = getColumnName(meta, i);
        // Example: table "sales.orders", label "id" and type "INT" give "sales\torders.id.INT"; a
        // null column name is formatted as "null".
        return String.format("%s.%s.%s", tableName, columnName, meta.getColumnTypeName(i));
    }

    /**
     * Drivers that cannot report a table name throw SQLException here. That is logged at debug
     * level and, like a blank name, becomes "NULL" rather than failing the header.
     */
    public static String getTableName(ResultSetMetaData meta, int column) {
        String tableName = "";
        try {
            tableName = meta.getTableName(column).trim();
        } catch (SQLException e) {
            logger.debug("action=db_vendor_does_not_support_retrieving_table_name error={}", e.getMessage());
        }
    if (tableName.isEmpty()) {
      tableName = "NULL";
    }
        return tableName.replace(".", "\t");
    }

    /**
     * The label, such as an AS alias, wins over the underlying name. A null or blank label falls
     * back to getColumnName, which may still return null.
     */
    public static String getColumnName(ResultSetMetaData meta, int column) throws SQLException {
        String columnName = null;
        String label = meta.getColumnLabel(column);
        if (label != null) {
            label = label.replace(".", "\t").trim();
            if (!label.isEmpty()) {
                columnName = label;
            }
        }
        if (columnName == null) {
            columnName = meta.getColumnName(column);
            if (columnName != null) {
                columnName = columnName.trim().replace(".", "\t");
            }
        }
        return columnName;
    }
}
