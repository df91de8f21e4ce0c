/*
 * Turns one database-row payload into a HecEvent record inside the batch pipeline. processRecord
 * times the conversion and updates metrics. buildHecEvent asks the subclass's buildHecEventImpl
 * for the event body, then attaches time and the metadata from the input configuration.
 * getRisingColumnValue supplies the checkpoint value only in advanced mode. The output record
 * reuses the input record's header.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.recordreader.EventPayload;
import com.splunk.dbx.server.dbinput.recordwriter.HecEvent;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.task.listeners.InputJobMetrics;

import java.util.Optional;

import org.easybatch.core.processor.RecordProcessor;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FormatHecEventBaseProcessor implements RecordProcessor<Record<EventPayload>, Record<HecEvent>> {
    private final static Logger logger = LoggerFactory.getLogger(FormatHecEventBaseProcessor.class);
    protected DbInputTask task;
    protected InputJobMetrics inputJobMetrics;

    public FormatHecEventBaseProcessor(DbInputTask task, InputJobMetrics inputJobMetrics) {
        this.task = task;
        this.inputJobMetrics = inputJobMetrics;
    }

    @Override
    public Record<HecEvent> processRecord(Record<EventPayload> record) throws Exception {
        try {
            logger.debug("action=start_format_hec_events_from_payload record={}", record);

            long start = System.currentTimeMillis();
            inputJobMetrics.increaseFormatHecSuccessCount();

            // The new record takes the same header as the incoming one; only the payload is
            // replaced.
            Record<HecEvent> hecEventRecord = new GenericRecord<>(record.getHeader(), buildHecEvent(record.getPayload()));

            long processTime = System.currentTimeMillis() - start;
            inputJobMetrics.increaseHecRecordProcessTime(processTime);
            return hecEventRecord;
        } catch (Exception e) {
            // Failures are counted and then rethrown, so the pipeline still sees the exception for
            // this record.
            logger.error("action=error_format_hec_events_from_payload error={}", e);

            inputJobMetrics.increaseFormatHecErrorCount();
            throw e;
        }
    }

    protected HecEvent buildHecEvent(EventPayload payload) {
        InputConf inputConf = payload.getInputConf();
        HecEvent event = buildHecEventImpl(payload);

        return event
                .withTime(payload.getTime())
                .withHost(Optional.ofNullable(inputConf.getHost()).orElseGet(() -> task.getConnectionConf().getHost()))
                .withIndex(inputConf.getIndex())
                .withSource(inputConf.getNormalizedSource())
                .withSourceType(inputConf.getSourceType())
                .withRisingColumnValue(getRisingColumnValue(payload));
    }

    protected abstract HecEvent buildHecEventImpl(EventPayload payload);

    protected String getRisingColumnValue(EventPayload payload) {
        if (!task.isAdvancedMode()) {
            return null;
        }

        // The configured position is 1-based, so position 3 reads row index 2.
        return (String) payload.getRow().get(task.getInputConf().getRisingColumnPosition() - 1);
    }
}
