/*
 * Reads a result set in pages of at most limit rows, each page a map whose single "rows" entry
 * starts with a header row built from column metadata. next() builds the header through
 * convertColumn, reads the data through printRecords, getRow and the converter, and sets ended
 * once a page comes back short. hasNext() reports true until then, and once ended it closes the
 * connector and returns false.
 */
package com.splunk.dbx.connector.resultset;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.resultset.converter.impl.ResultSetConverterImpl;
import com.splunk.dbx.connector.utils.MetadataUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use iterator design pattern to separate retrieve and print records
 * for this reason, we can postpone the connection release until all records are printed
 */
public class ResultSetIterator implements Iterator<Map<String, List<List<String>>>>, AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(ResultSetIterator.class);

    /**
     * Header styles chosen by columnPresentation in convertColumn; NAME_LABEL_TYPE has no case
     * there and so takes the default MetadataUtils header.
     */
    public static final int NAME_LABEL_TYPE = 3;
    public static final int NAME_TYPE = 21;
    public static final int NAME_LABEL = 22;
    public static final int NAME_LABEL_PREFERRED = 23;
    public static final int NAME = 1;

    ResultSet rs;
    int limit;

    JdbcConnector conn;
    /**
     * Set by next() when a page holds fewer than limit rows; from then on every hasNext() call
     * closes conn and returns false.
     */
    boolean ended = false;
    int columnPresentation;

    ResultSetConverterImpl converter;

    private final ResultSetMetaData meta;

    public ResultSetIterator(ResultSet rs, final int limit
            , JdbcConnector conn, int columnPresentation, ResultSetConverterImpl converter) throws SQLException {
        Validate.notNull(rs, "Result Set must not be null.");
        this.rs = rs;
        this.limit = limit;
        this.conn = conn;
        this.columnPresentation = columnPresentation;
        this.converter = converter;
        this.meta = rs.getMetaData();
    }


    @Override
    public boolean hasNext() {
        if (ended) {
            // release resources in a timely fashion
            logger.debug("action=finish_result_set_iteration_and_close_connection connection={}", conn);
            try {
                conn.close();
            } catch (Exception e) {
                //ignored
                logger.error("action=closing_connector_error error={}", e.getMessage());
            }
            return false;
        }
        return true;
    }

    String convertColumn(ResultSetMetaData meta, int colno) throws SQLException {
        String h;
        // For a column named ID, labelled Id, of type INTEGER: 21 gives "ID.INTEGER", 22 gives
        // "ID.Id", 23 gives "Id", or "ID" when the label is null or blank.
        switch (this.columnPresentation) {
            case 1:
                h = meta.getColumnName(colno);
                break;
            case 21:
                h = String.format("%s.%s", meta.getColumnName(colno), meta.getColumnTypeName(colno));
                break;
            case 22:
                h = String.format("%s.%s", meta.getColumnName(colno), meta.getColumnLabel(colno));
                break;
            case 23:
                h = meta.getColumnLabel(colno);
                if (h == null || h.trim().length() <= 0) {
                    h = meta.getColumnName(colno);
                }
                break;
            default:
                h = MetadataUtils.toHeader(meta, colno);
                break;
        }
        return h;
    }

    @Override
    public Map<String, List<List<String>>> next() {
        if (this.ended) {
            throw new NoSuchElementException("No more elements");
        }
        try {
            int cn = meta.getColumnCount();
            List<List<String>> rows = new ArrayList<>();
            List<String> header = new ArrayList<>();
            int i, count;
            for (i = 1; i <= cn; i++) {
                String h = convertColumn(meta, i);
                header.add(h);
            }
            rows.add(header);
            count = printRecords(rows, rs, limit);
            // Trace with limit 100 and 250 rows: pages hold 100, 100 and 50 rows, and only the 50
            // sets ended. With exactly 200 rows the third page is the header alone and that page
            // ends the iteration.
            ended = limit > count;
            return ImmutableMap.of("rows", rows);

        } catch (SQLException e) {
            // SQL failures in metadata or cursor movement surface as unchecked exceptions, since
            // Iterator.next cannot throw checked ones.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED!");
    }

    /**
     * print the data in the result set
     */
    protected int printRecords(List<List<String>> rows, ResultSet rs, int limit) throws SQLException {
        ResultSetMetaData metadata = rs.getMetaData();
        int count = 0;

        int cnt = metadata.getColumnCount();
        logger.trace("action=result_set_metadata column_count={}", cnt);
        // A row whose conversion throws is logged and skipped without counting toward limit, but
        // the cursor has already moved past it.
        while (rs.next()) {

            List<String> row = null;
            try {
                row = getRow(rs, metadata, cnt);
                printRecord(rows, row);
                count++;
            } catch (Exception e) {
                logger.error("action=print_record_failed row={} error=\"{}\"", row, e.toString());
            }

            // Checked after each row so the cursor stops on the last row taken, and the next page
            // resumes with rs.next() at the following row.
            if (count >= limit) {
                break;
            }
        }
        logger.trace("action=converted_iterable_result_set_data number_of_records={}", count);
        return count;
    }

    protected List<String> getRow(ResultSet rs, ResultSetMetaData meta, int cnt) throws SQLException {
        List<String> row = new ArrayList<>(cnt);
        for (int i = 1; i <= cnt; i++) {
            row.add(converter.getValue(i, rs, meta));

        }
        return row;
    }

    protected void printRecord(List<List<String>> rows, List<String> data) {
        rows.add(data);
    }

    @Override
    public void close() throws Exception {
        // Both this and the ended branch of hasNext() call conn.close(), so the connector may be
        // closed more than once.
        conn.close();
    }
}
