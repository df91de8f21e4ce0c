/*
 * Turns a JDBC result set into batches for event input: each next() returns a map whose single key
 * "rows" holds a header row followed by the data rows. The header gets an extra leading
 * _$EVENT_TIME$_ column, and getRow builds each data row with its event time first. The event time
 * comes from column tsNo, either by parsing its text with inTsFmt or by reading it according to
 * its SQL date/time type. The ended, rs, limit and converter members are inherited, and iteration
 * stops once printRecords reports a count below limit.
 */
package com.splunk.dbx.connector.resultset;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.resultset.converter.impl.ResultSetConverterImpl;
import com.splunk.dbx.connector.utils.DataUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchInputResultSetIterator extends ResultSetIterator {

    private static final Logger logger = LoggerFactory.getLogger(BatchInputResultSetIterator.class);
    /**
     * 1-based index of the timestamp column; null, or a value above the column count, means the
     * current time is used.
     */
    Integer tsNo;
    /**
     * SimpleDateFormat pattern for a text timestamp; null means the column's SQL type decides how
     * the value is read.
     */
    String inTsFmt;

    public BatchInputResultSetIterator(ResultSet rs, Integer tsNo, String inTsFmt, int limit, JdbcConnector conn,
            int columnPresentation, ResultSetConverterImpl converter) throws SQLException {
        super(rs, limit, conn, columnPresentation, converter);
        this.tsNo = tsNo;
        this.inTsFmt = inTsFmt;
    }

    @Override
    public Map<String, List<List<String>>> next() {
        if (ended) {
            throw new NoSuchElementException("No more elements");
        }

        try {
            ResultSetMetaData meta = rs.getMetaData();
            int cn = meta.getColumnCount();
            List<List<String>> rows = new ArrayList<>();

            // header
            List<String> header = new ArrayList<>();
            // add timestamp column
            header.add("_$EVENT_TIME$_");
            // Column labels come from convertColumn in result set order and follow the event time
            // label.
            for (int i = 1; i <= cn; i++) {
                String h = convertColumn(meta, i);
                header.add(h);
            }
            rows.add(header);

            // body
            int count = printRecords(rows, rs, limit);
            // With limit 1000, a count of 1000 allows another call, while a count of 999 ends
            // iteration.
            ended = limit > count;
            return ImmutableMap.of("rows", rows);
        } catch (Exception e) {
            // use Error to handle all exceptions;
            throw new Error(e);
        }
    }

    private long parseTimeStampWithGivenFormat(String timeStamp, String format) {
        // A new SimpleDateFormat is built on each call, using the default time zone and locale.
        // parse reads from the start of the text and may leave trailing text unread.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            Date parseDate = dateFormat.parse(timeStamp);
            return parseDate.getTime();
        } catch (ParseException e) {
            logger.error("action=error_parsing_input_timestamp time_stamp={} given_format={} error={}", timeStamp,
                    format, e.getMessage());
            // The ParseException becomes an IllegalArgumentException that names both the pattern
            // and the value.
            throw new IllegalArgumentException(String.format(
                    "Input Timestamp Format [%s] is invalid to parse time [%s] correctly.", format, timeStamp));
        }
    }

    private long getTimeStampByColumnType(ResultSet rs, int columnType) throws SQLException {
        long timeStamp;
        // A NULL in the timestamp column yields null here, and the row then gets the current
        // time in every branch.
        switch (columnType) {
            case Types.DATE:
                Date d = rs.getDate(tsNo);
                timeStamp = d == null ? System.currentTimeMillis() : d.getTime();
                break;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                Time t = rs.getTime(tsNo);
                timeStamp = t == null ? System.currentTimeMillis() : t.getTime();
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                Timestamp tstamp = rs.getTimestamp(tsNo);
                timeStamp = tstamp == null ? System.currentTimeMillis() : tstamp.getTime();
                break;
            // Text and other non-date/time types cannot be read without inTsFmt, so the row fails
            // here.
            default:
                throw new RuntimeException(String.format("input timestamp format not provided for column type %d",
                        columnType));
        }
        return timeStamp;
    }

    /**
     * @return timestamp of the row in epoch milliseconds, based on the given format
     * @throws SQLException
     */
    protected long getTimestamp(ResultSet rs, ResultSetMetaData meta, int cnt) throws SQLException {
        // For example, tsNo 5 on a three-column result gives the current time.
        if (tsNo == null || tsNo > cnt) {
            return System.currentTimeMillis();
        }

        if (inTsFmt == null) {
            return getTimeStampByColumnType(rs, meta.getColumnType(tsNo));
        } else {
            // assuming the timestamp value is a string. so we will strip out the starting and ending quotes.
            String timeString = converter.getValue(tsNo, rs, meta).replaceAll("(^\")|(\"$)", "");
            // With the value "12:30" in quotes and the pattern HH:mm, the quotes are removed and
            // 12:30 is parsed.
            return parseTimeStampWithGivenFormat(timeString, inTsFmt);
        }
    }

    @Override
    protected List<String> getRow(ResultSet rs, ResultSetMetaData meta, int cnt) throws SQLException {
        // The capacity holds the event time plus every column.
        List<String> row = new ArrayList<>(cnt + 1);
        String timestamp = DataUtils.millisecondsToString(getTimestamp(rs, meta, cnt));
        // The event time goes first so that it lines up with the _$EVENT_TIME$_ header entry.
        row.add(timestamp);

        for (int i = 1; i <= cnt; i++) {
            row.add(converter.getValue(i, rs, meta));
        }

        return row;
    }
}
