/*
 * Turns a JDBC result set into batches of string rows, each batch paired with the same column
 * metadata. The constructor builds a lazy chain: PeekingResultSetIterator moves the cursor,
 * RowProcessor converts the current row, an optional Guava limit caps the row count,
 * ChunkedIterator groups rows by fetchSize, and AutoCloseableIterator wraps the chain together
 * with the connector. No row is read until hasNext or next is called.
 */
package com.splunk.dbx.connector.resultset;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.splunk.dbx.connector.connector.JdbcConnector;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryResultSetIterator implements Iterator<Map<String, List<List<String>>>> {
    private final Iterator<List<List<String>>> iterator;

    private final List<List<String>> metadata;

    private static final int UNLIMITED = 0;

    public QueryResultSetIterator(final ResultSet rs, final int limit, final int fetchSize, final ZoneId zoneId, JdbcConnector connector)
            throws SQLException {
        final ResultSetMetaData meta = rs.getMetaData();
        final int columnCount = meta.getColumnCount();

        metadata = getMetaData(meta);

        // Iterators.transform applies RowProcessor inside next(), right after the cursor moved to
        // that row, so rows must be consumed in order; the same ResultSet object is passed every
        // time.
        Iterator<List<String>> rowProcessingIterator = Iterators.transform(new PeekingResultSetIterator(rs), new RowProcessor(columnCount, zoneId));

        Iterator<List<String>> limitedLengthIterator;
        // A limit of 0 means no cap; Guava's limit rejects negative values with
        // IllegalArgumentException.
        if (limit == UNLIMITED) {
            limitedLengthIterator = rowProcessingIterator;
        } else {
            limitedLengthIterator = Iterators.limit(rowProcessingIterator, limit);
        }
        Iterator<List<List<String>>> limitedChunkedResultSetIterator = new ChunkedIterator<>(limitedLengthIterator, fetchSize);
        iterator = new AutoCloseableIterator<>(limitedChunkedResultSetIterator, connector);
    }

    private List<List<String>> getMetaData(ResultSetMetaData meta) throws SQLException {
        List<List<String>> aMetadata = new ArrayList<>();
        // Each entry is [1-based index, table, label, type name] with nulls turned into empty
        // strings, e.g. ["1", "users", "id", "INT"].
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            aMetadata.add(Arrays.asList(String.valueOf(i),
                    Strings.nullToEmpty(meta.getTableName(i)),
                    Strings.nullToEmpty(meta.getColumnLabel(i)),
                    Strings.nullToEmpty(meta.getColumnTypeName(i))));
        }
        return aMetadata;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Map<String, List<List<String>>> next() {
        final List<List<String>> rows = iterator.next();
        return ImmutableMap.of("metadata", metadata, "rows", rows);
    }
}
