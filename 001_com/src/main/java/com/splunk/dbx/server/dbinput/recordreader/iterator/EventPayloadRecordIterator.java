/*
 * Builds a lazy pipeline over a JDBC result set: PeekingResultSetIterator walks the rows, the
 * shared RowWithTimeProcessor turns each row into a RowWithTime, EmptyRowProcessor drops empty
 * rows, and an optional limit caps the count. next wraps each surviving row as an EventPayload
 * inside a GenericRecord. The constructor reads the metadata and registers the binary columns as
 * skipped before any row is pulled, so the field names and the row values stay aligned.
 */
package com.splunk.dbx.server.dbinput.recordreader.iterator;

import com.google.common.collect.Iterators;
import com.splunk.dbx.connector.resultset.PeekingResultSetIterator;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.recordreader.EventPayload;
import com.splunk.dbx.server.dbinput.recordreader.RowWithTime;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.EmptyRowProcessor;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.RowWithTimeProcessor;
import com.splunk.dbx.server.util.ResultSetMetaDataUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a result set into Easy Batch records. Binary columns and empty rows are dropped, and the
 * total can be capped.
 */
public class EventPayloadRecordIterator implements Iterator<Record<EventPayload>> {

    private static Logger logger = LoggerFactory.getLogger(EventPayloadRecordIterator.class);

    private final Iterator<RowWithTime> iterator;
    private final List<String> fieldNames;
    private final InputConf inputConf;

    public EventPayloadRecordIterator(ResultSet rs, RowWithTimeProcessor processor,
                                      Integer limit, InputConf inputConf) throws SQLException {

        final ResultSetMetaData resultsetMetadata = rs.getMetaData();
        final ResultSetMetaDataUtil util = new ResultSetMetaDataUtil(resultsetMetadata);
        final List<String> allFieldNames = util.getRenamedFieldNames();
        // Binary column indexes are used as zero-based positions in the renamed field list.
        final Set<Integer> binaryColumns = util.getBinaryColumnIndexes();
        if (binaryColumns.size() > 0) {
            if (logger.isWarnEnabled()) {
                logger.warn("input {} contains binary columns, will be discarded. column name:{}",
                        inputConf.getName(),
                        binaryColumns.stream().map(allFieldNames::get).collect(Collectors.joining(","))
                );
            }
            // Dropping the same indexes that the processor skips keeps names aligned with values;
            // columns [id, blob, name] with blob at index 1 give [id, name].
            this.fieldNames = IntStream.range(0, allFieldNames.size())
                    .filter(i -> !binaryColumns.contains(i))
                    .mapToObj(allFieldNames::get)
                    .collect(Collectors.toList());
        } else {
            this.fieldNames = allFieldNames;
        }

        // setup row with time processor
        binaryColumns.forEach(processor::skipColumn);

        // Nothing is read yet; Iterators.filter pulls and converts rows when hasNext is called, so
        // timestamp or SQL failures surface from hasNext.
        final Iterator<RowWithTime> rowProcessingIterator = Iterators.transform(new PeekingResultSetIterator(rs), processor);
        final Iterator<RowWithTime> filteredRowProcessingIterator =
                Iterators.filter(rowProcessingIterator, new EmptyRowProcessor());
        // The limit counts rows that remain after empty ones are filtered; null, zero or a
        // negative value means no cap.
        if (isLimited(limit)) {
            this.iterator = Iterators.limit(filteredRowProcessingIterator, limit);
        } else {
            this.iterator = filteredRowProcessingIterator;
        }

        this.inputConf = inputConf;
    }

    private boolean isLimited(Integer limit) {
        return limit != null && limit > 0;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Record<EventPayload> next() {
        final RowWithTime current = iterator.next();
        // Only millisecond precision from the Timestamp carries into the Date.
        final Date time = new Date(current.time.getTime());
        final EventPayload event = new EventPayload(time, current.row, fieldNames, inputConf);

        return new GenericRecord<>(null, event);
    }
}
