/*
 * Times each record's pass through the processing pipeline and counts the outcome in the input
 * metrics.
 */
package com.splunk.dbx.server.task.listeners;

import org.easybatch.core.listener.PipelineListener;
import org.easybatch.core.record.Record;

public class PipelineMetricsListener implements PipelineListener {
    private final InputJobMetrics metrics;
    private long start;

    public PipelineMetricsListener(InputJobMetrics inputJobMetrics) {
        this.metrics = inputJobMetrics;
    }


    @Override
    public Record beforeRecordProcessing(Record record) {
        // Kept in a single field, so the timing relies on one record's before and after callbacks
        // not being interleaved with another record's.
        start = System.currentTimeMillis();
        return record;
    }

    @Override
    public void afterRecordProcessing(Record inputRecord, Record outputRecord) {
        // Elapsed milliseconds since beforeRecordProcessing, e.g. start 1000 and now 1015 adds 15,
        // then one success is counted.
        metrics.increaseHecRecordProcessTime(System.currentTimeMillis() - start);
        metrics.increaseFormatHecSuccessCount();
    }

    @Override
    public void onRecordProcessingException(Record record, Throwable throwable) {
        metrics.increaseReaderErrorCount();
    }
}
