package com.splunk.search.command;

import com.opencsv.CSVWriter;
import com.splunk.search.support.MessageLevel;
import com.splunk.search.support.Record;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers records and messages until the subclass flushes them as one unit of output. Records are
 * rendered as CSV only when the buffer is read, so the header covers the fields of every buffered
 * record, even of records that leave some fields out.
 */
abstract class AbstractWriteHandler implements ResultWriter {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWriteHandler.class);

    private final Integer maxResultRows;
    private final StringWriter buffer = new StringWriter();
    private final CSVWriter csvWriter = CsvDialect.createWriter(buffer);
    private final List<Record> pendingRecords = new ArrayList<>();

    protected long chunkCount;
    protected int recordCount;
    protected boolean flushed;
    protected boolean finished;
    /**
     * Each entry is {level name, text}.
     */
    protected final List<String[]> messages = new ArrayList<>();
    protected final Map<String, Object> inspector = new HashMap<>();
    /**
     * Fields of the header already written; null until a header is written.
     */
    protected Collection<String> currentFieldNames;

    AbstractWriteHandler() {
        this(null);
    }

    /**
     * With a row limit, a partial unit is flushed each time that many records are buffered.
     */
    AbstractWriteHandler(Integer maxResultRows) {
        this.maxResultRows = maxResultRows;
    }

    private void renderPendingRecords() {
        if (pendingRecords.isEmpty()) {
            return;
        }
        if (currentFieldNames == null) {
            Collection<String> fields = new LinkedHashSet<>();
            for (Record record : pendingRecords) {
                fields.addAll(record.getFields());
            }
            currentFieldNames = new ArrayList<>(fields);
            csvWriter.writeNext(RecordHelper.encodeFieldNames(currentFieldNames), false);
        }
        for (Record record : pendingRecords) {
            csvWriter.writeNext(RecordHelper.encode(record, currentFieldNames), false);
        }
        pendingRecords.clear();
    }

    /**
     * The CSV text buffered since the last clear, header first.
     */
    protected String getBufferValue() {
        renderPendingRecords();
        return buffer.toString();
    }

    protected void clear() {
        pendingRecords.clear();
        buffer.getBuffer().setLength(0);
        recordCount = 0;
        messages.clear();
        inspector.clear();
    }

    /**
     * Subclasses write the buffer after calling this. flushed is true only for a finish with
     * nothing pending, so any other flush writes a unit, even an empty one.
     */
    protected void flush(boolean finished, boolean partial) throws IOException {
        flushed = finished && recordCount == 0 && messages.isEmpty();
    }

    @Override
    public void writeRecords(Iterable<Record> records) throws IOException {
        for (Record record : records) {
            writeRecord(record);
        }
    }

    @Override
    public void writeRecord(Record record) throws IOException {
        pendingRecords.add(record);
        afterRecordAdded();
    }

    @Override
    public void writeFieldNames(Collection<String> fieldNames) throws IOException {
        renderPendingRecords();
        currentFieldNames = new ArrayList<>(fieldNames);
        csvWriter.writeNext(RecordHelper.encodeFieldNames(currentFieldNames), false);
    }

    @Override
    public void writeRawRecords(Iterable<String[]> rawRecords) throws IOException {
        for (String[] rawRecord : rawRecords) {
            writeRawRecord(rawRecord);
        }
    }

    @Override
    public void writeRawRecord(String[] rawRecord) throws IOException {
        renderPendingRecords();
        csvWriter.writeNext(rawRecord, false);
        afterRecordAdded();
    }

    private void afterRecordAdded() throws IOException {
        ++recordCount;
        if (maxResultRows != null && recordCount >= maxResultRows) {
            flush(false, true);
        }
    }

    @Override
    public void writeMessage(MessageLevel level, String messageText) throws IOException {
        messages.add(new String[] {level.name(), messageText});
    }

    @Override
    public void flush() throws IOException {
        flush(false, false);
    }

    @Override
    public void close() throws IOException {
        if (!finished) {
            flush(true, false);
        }
    }

    /**
     * Sends the error as a FATAL message in a finishing unit, so a later close writes nothing.
     */
    public void reportUnexpectedError(Exception e) {
        LOG.error("Unexpected error in search command", e);
        messages.add(new String[] {MessageLevel.FATAL.name(), e.getMessage() == null ? e.toString() : e.getMessage()});
        try {
            flush(true, false);
        } catch (IOException io) {
            LOG.error("Failed to report unexpected error", io);
        }
    }
}
