/*
 * Sends each batch of formatted events through the HEC service and, in advanced mode, moves the
 * stored checkpoint forward. open caches the checkpoint value loaded at job start. writeRecords
 * uploads the batch, records upload time and bytes, and then compares the stored checkpoint with
 * the cached one. It saves the last uploaded record's rising column value only when the two match,
 * and updates the cache after each save.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.splunk.dbx.server.dbinput.recordwriter.HecEvent;
import com.splunk.dbx.server.dbinput.recordwriter.HecUploadResult;
import com.splunk.dbx.server.dbinput.recordwriter.HttpEventCollector;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.task.listeners.InputJobMetrics;

import org.easybatch.core.record.Batch;
import org.easybatch.core.record.Record;
import org.easybatch.core.writer.RecordWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HecEventWriter implements RecordWriter {
    private final static Logger logger = LoggerFactory.getLogger(HecEventWriter.class);
    private final HttpEventCollector hecService;
    private final DbInputTask task;
    private final InputJobMetrics inputJobMetrics;
    /**
     * The last checkpoint value this writer loaded or saved; it stays null unless open runs in
     * advanced mode.
     */
    private String lastTimeSavedCheckpointValue = null;


    public HecEventWriter(DbInputTask task, HttpEventCollector hecService, InputJobMetrics inputJobMetrics) {
        this.task = task;
        this.hecService = hecService;
        this.inputJobMetrics = inputJobMetrics;
    }

    @Override
    public void open() throws Exception {
        if (task.isAdvancedMode()) {
            lastTimeSavedCheckpointValue = task.loadCheckpoint().getValue();
        }
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public void writeRecords(Batch batch) throws Exception {
        logger.info("action=write_records batch_size={}", batch.size());

        long start = System.currentTimeMillis();
        HecUploadResult result = hecService.uploadEvents(batch.iterator());
        // The measured time covers the whole upload call.
        inputJobMetrics.increaseHecUploadTime(System.currentTimeMillis() - start);
        inputJobMetrics.increaseHecUploadBytes(result.getUploadTotalBytes());

        Record<HecEvent> lastRecord = result.getLastRecord();
        if (task.isAdvancedMode()) {
            String currentCheckpointValue = task.loadCheckpoint().getValue();
            // If something else changed the stored checkpoint since this writer last saw it,
            // nothing is saved and the cache is left as it was, so later batches keep skipping
            // until the stored value matches the cache again.
            if (!lastTimeSavedCheckpointValue.equals(currentCheckpointValue)) {
                logger.warn("action=checkpoint_changed_during_input_job original_value={}, latest_value={}"
                        , lastTimeSavedCheckpointValue, currentCheckpointValue);
            } else {
                lastTimeSavedCheckpointValue = lastRecord.getPayload().getRisingColumnValue();
                // The column type is read again from the stored checkpoint, so only the value
                // changes.
                task.saveCheckpoint(lastTimeSavedCheckpointValue, task.loadCheckpoint().getColumnType());
            }
        }
    }
}
