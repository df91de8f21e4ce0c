/*
 * Turns a batch of JDBC rows into a header row plus data rows, each starting with a formatted
 * event time. It also reports the latest rising-column value as a checkpoint. getRow sets
 * checkpointValue from the rising column as each row is built, and next reads it afterwards. next
 * adds the checkpoint to the returned map only once it has been set.
 */
package com.splunk.dbx.connector.resultset;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.resultset.converter.impl.InputResultSetConverterImpl;
import com.splunk.dbx.connector.resultset.converter.impl.ResultSetConverterImpl;
import com.splunk.dbx.connector.utils.DataUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TailInputResultSetIterator extends BatchInputResultSetIterator {
    private static final Logger logger = LoggerFactory.getLogger(TailInputResultSetIterator.class);

    /**
     * Map key for the checkpoint in next's result. The value is wrapped as a one-row, one-cell
     * list to fit the map's value type.
     */
    String TAIL_RC_CHECKPOINT = "tail_rising_column_checkpoint_value";
    /**
     * 1-based index of the rising column, matched against getRow's loop index. Null turns
     * checkpoint tracking off.
     */
    Integer rise_colno;
    /**
     * Never reset, so it holds the value from the last row read, even after a later batch that
     * reads no rows.
     */
    String checkpointValue = null;

    public TailInputResultSetIterator(ResultSet rs
               , Integer rise_colno, Integer ts_no, String in_tsfmt, String out_tsfmt, int limit, JdbcConnector conn
               , int columnPresentation, ResultSetConverterImpl converter, String query) throws SQLException {
        super(rs, ts_no, in_tsfmt, limit, conn, columnPresentation, converter);
        this.rise_colno = rise_colno;
    }

    @Override
    public Map<String, List<List<String>>> next() {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            int cn = meta.getColumnCount();
            List<List<String>> rows = new ArrayList<List<String>>();
            List<String> header = new ArrayList<String>();
            // Header placeholder for the timestamp string that getRow puts first in every data
            // row.
            header.add("_$EVENT_TIME$_");  // event time column comes first
            for (int i = 1; i <= cn; i++) {
                String h = convertColumn(meta, i);
                header.add(h);
            }
            rows.add(header);
            int count = printRecords(rows, rs, limit);
            // Fewer rows than the limit means the result set ran out. A limit of 1000 with 250
            // read ends it, while exactly 1000 leaves it open for another call.
            ended = (limit > count) ? true : false;

            // merge the rows with tail_rising_column_checkpoint_value
            logger.debug("action=tail_input_return_checkpoint_value checkpoint_value=\"{}\"", checkpointValue);
            Map<String, List<List<String>>> ret = null;
            if (checkpointValue == null) {
                ret = ImmutableMap.of("rows", rows);
            } else {
                ret = ImmutableMap.of("rows", rows, TAIL_RC_CHECKPOINT,
                        Arrays.asList(Arrays.asList(checkpointValue)));
            }
            return ret;
        } catch (Exception e) {
            // Any failure, including SQLException, is rethrown wrapped in an unchecked Error.
            throw new Error(e);
        }
    }

    @Override
    protected List<String> getRow(ResultSet rs, ResultSetMetaData meta, int cnt) throws SQLException {
        // Capacity covers the event time plus the cnt columns.
        List<String> row = new ArrayList<String>(cnt + 1);

        String timestamp = DataUtils.millisecondsToString(getTimestamp(rs, meta, cnt));
        row.add(timestamp);
        for (int i = 1; i <= cnt;  i++) {
            if (rise_colno != null && i == rise_colno) {
                // Takes the unquoted checkpoint form rather than getValue's output. The cast needs
                // converter to be an InputResultSetConverterImpl whenever rise_colno is set.
                checkpointValue = ((InputResultSetConverterImpl) converter).getCheckpointValue(i, rs, meta);
                // tail rising column is one of output columns, and don't drop from output columns.
            }
            row.add(converter.getValue(i, rs, meta));
        }
        return row;
    }
}
