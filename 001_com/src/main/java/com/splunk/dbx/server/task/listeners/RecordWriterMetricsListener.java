/*
 * Times each batch write and adds the elapsed milliseconds to the input metrics' HEC upload time;
 * a failing write is only logged at ERROR and changes no metric.
 */
package com.splunk.dbx.server.task.listeners;

import org.easybatch.core.listener.RecordWriterListener;
import org.easybatch.core.record.Batch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordWriterMetricsListener implements RecordWriterListener {
    private final static Logger logger = LoggerFactory.getLogger(RecordWriterMetricsListener.class);
    private final InputJobMetrics metrics;
    private long start;

    public RecordWriterMetricsListener(InputJobMetrics inputJobMetrics) {
        this.metrics = inputJobMetrics;
    }


    @Override
    public void beforeRecordWriting(Batch batch) {
        // Batch-level start time, so the difference taken in afterRecordWriting covers the whole
        // batch, not individual records.
        start = System.currentTimeMillis();
    }

    @Override
    public void afterRecordWriting(Batch batch) {
        metrics.increaseHecUploadTime(System.currentTimeMillis() - start);
    }

    @Override
    public void onRecordWritingException(Batch batch, Throwable throwable) {
        logger.error("action=unable_to_write_batch", throwable);
    }
}
