package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Processes a column to convert it to java string format
 */
@FunctionalInterface
public interface ColumnProcessor {
    /**
     * Transform a column according to different transformers
     *
     * @param rs resultset with a pointer to a current row
     * @param columnIndex the index of column in a row
     * @param columnType the jdbc type of column
     * @param previousValue previous column value;
     *                      if it is a first transformer in a chain then null is passed
     * @return value of a column as jdbc string
     * @throws SQLException
     */
    String transform(ResultSet rs, int columnIndex, int columnType, String previousValue) throws SQLException;
}
