package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import com.splunk.dbx.utils.ThrowingFunction;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a row to a List<String>.
 *
 * Each column is passed through the chain of column processors.
 */
public class RowProcessor implements ThrowingFunction<ResultSet, List<String>, SQLException> {

    private static final Logger logger = LoggerFactory.getLogger(RowProcessor.class);
    static final String UNABLE_TO_PROCESS_COLUMN = "unable_to_process_column";

    private final Iterable<ColumnProcessor> columnProcessors;

    private final Set<Integer> skippedColumns = new HashSet<>();

    public RowProcessor(ColumnProcessor... columnProcessors) {
        this.columnProcessors = Arrays.asList(columnProcessors);
    }

    /**
     * The iterable is walked once per column, so it must allow repeated iteration.
     */
    public RowProcessor(Iterable<ColumnProcessor> columnProcessors) {
        this.columnProcessors = columnProcessors;
    }

    // index is zero-based
    public void skipColumn(int index) {
        skippedColumns.add(index);
    }

    /**
     * Process a row to a list of strings.
     *
     * @param rs resultset
     * @return values of the row as list of String
     * @throws SQLException
     */
    @Override
    public List<String> apply(ResultSet rs) throws SQLException {

        ResultSetMetaData metadata = rs.getMetaData();
        int columnCount = metadata.getColumnCount();
        List<String> values = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            // Skip indexes are zero-based while JDBC columns start at 1. Skipped columns are left
            // out, so the list can be shorter than the column count.
            if (skippedColumns.contains(i - 1)) continue;
            
            String value = transformColumn(rs, i, metadata);
            values.add(value);
        }
        return values;
    }

    /**
     * Runs the processors in order, each getting the previous output; the first gets null. Any
     * failure, including reading the column type, replaces only this column with
     * UNABLE_TO_PROCESS_COLUMN and the row continues.
     */
    private String transformColumn(ResultSet rs, int columnIndex, ResultSetMetaData metadata) {
        String value = null;
        try {
            for (ColumnProcessor columnProcessor : columnProcessors) {
                value = columnProcessor.transform(rs, columnIndex, metadata.getColumnType(columnIndex), value);
            }
        } catch (Exception e) {
            String rowId = getRowId(rs);
            logger.error("action=fail_to_transform_column row_id={}", rowId, e);
            value = UNABLE_TO_PROCESS_COLUMN;
        }
        return value;
    }

    private String getRowId(ResultSet rs) {
        // the row number is only a hint,
        // since we may fail to get row id in .getRow call
        String rowId = "N/A";
        try {
            rowId = String.valueOf(rs.getRow());
        } catch (Exception ignoreException) {
        }
        return rowId;
    }
}
