/*
 * Advances an input task's checkpoint to the rising-column value of the last record in each
 * written batch. beforeBatchReading snapshots the stored checkpoint and clears the tracked record.
 * afterRecordProcessing then remembers the latest record that carries a rising value.
 * afterBatchWriting saves that value only when the stored checkpoint still equals the snapshot. A
 * failed write only logs, so the checkpoint stays unchanged.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.splunk.dbx.server.dbinput.recordreader.RisingInputRecordHeader;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.task.Checkpoint;

import org.easybatch.core.listener.BatchListener;
import org.easybatch.core.listener.PipelineListener;
import org.easybatch.core.record.Batch;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only responsibility of this class is to update the task's Checkpoint
 *
 */
public class CheckpointUpdater implements BatchListener, PipelineListener {

    private static final Logger logger = LoggerFactory.getLogger(CheckpointUpdater.class);

    private final DbInputTask task;
    private Checkpoint lastTimeSavedCheckpoint = null;
    private Record<?> lastRecord;

    public CheckpointUpdater(DbInputTask inputTask) {
        task = inputTask;
    }

    @Override
    public void beforeBatchReading() {
        lastRecord = null;
        // This snapshot is later compared with the stored checkpoint to detect a change made while
        // the batch was in flight.
        lastTimeSavedCheckpoint = task.loadCheckpoint();
        logger.debug("action=remember_checkpoint_before_writing checkpoint={}", lastTimeSavedCheckpoint);
    }

    @Override
    public void afterBatchProcessing(Batch batch) {
        logger.debug("action=finish_processing last_record={}", lastRecord);
    }

    @Override
    public void afterBatchWriting(Batch batch) {
        // Skips empty batches and batches where no processed record kept a RisingInputRecordHeader
        // with a non-null value.
        if (batch.isEmpty() || !isValidCheckpoint(lastRecord)) {
            logger.warn("action=skip_checkpoint_update_invalid_state batch_size={}, last_record={}",
                    batch.size(), lastRecord);
            return;
        }

        Checkpoint currentCheckpoint = task.loadCheckpoint();

        // With no checkpoint stored before the batch there is no column type to reuse, so nothing
        // is saved.
        if (lastTimeSavedCheckpoint != null) {
            if (!lastTimeSavedCheckpoint.equals(currentCheckpoint)) {
                logger.warn("action=checkpoint_changed_during_input_job_skip_update checkpoint_on_job_start={}, current_checkpoint={}",
                        lastTimeSavedCheckpoint, currentCheckpoint);

                return;
            }

            RisingInputRecordHeader header = (RisingInputRecordHeader) lastRecord.getHeader();
            String risingColumnValue = header.getRisingColumnValue();
            // The column type is carried over from the previous checkpoint, and the returned
            // checkpoint becomes the new snapshot.
            lastTimeSavedCheckpoint = task.saveCheckpoint(risingColumnValue, lastTimeSavedCheckpoint.getColumnType());
        }
    }

    @Override
    public void onBatchWritingException(Batch batch, Throwable throwable) {
        logger.error("action=skip_checkpoint_update_batch_writing_failed", throwable);
    }

    @Override
    public Record<?> beforeRecordProcessing(Record rec) {
        return rec;
    }

    @Override
    public void afterRecordProcessing(Record inputRecord, Record outputRecord) {
        // Records that lose their rising header or value during processing are not tracked, so the
        // earlier valid record stays the save point.
        if (!isValidCheckpoint(outputRecord)) {
            logger.warn("action=skip_last_record_tracking record_before_processing={}, record_after_processing={}",
                    inputRecord, outputRecord);
        } else {
            this.lastRecord = outputRecord;
        }
    }

    @Override
    public void onRecordProcessingException(Record rec, Throwable throwable) {

    }

    /**
     * True only for a non-null record whose header is a RisingInputRecordHeader holding a non-null
     * rising column value.
     */
    private boolean isValidCheckpoint(Record<?> rec) {
        return rec != null
                && rec.getHeader() instanceof RisingInputRecordHeader
                && (((RisingInputRecordHeader) rec.getHeader())).getRisingColumnValue() != null;
    }
}
