/*
 * Measures how long each read from the record reader takes and adds it to the input metrics'
 * database read time; a failed read is logged at WARN and counted as a read error instead.
 */
package com.splunk.dbx.server.task.listeners;

import org.easybatch.core.listener.RecordReaderListener;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordReaderMetricsListener implements RecordReaderListener {
    private static final Logger logger = LoggerFactory.getLogger(RecordReaderMetricsListener.class);
    private final InputJobMetrics inputJobMetrics;
    private long recordReadTime = 0;

    public RecordReaderMetricsListener(InputJobMetrics inputJobMetrics) {
        this.inputJobMetrics = inputJobMetrics;
    }


    @Override
    public void beforeRecordReading() {
        // Start of the read; afterRecordReading subtracts this, so it depends on the before and
        // after callbacks arriving in pairs.
        recordReadTime = System.currentTimeMillis();
    }

    @Override
    public void afterRecordReading(Record record) {
        // E.g. a start of 1180 and a current time of 1200 add 20 ms to db_read_time.
        long dbReadTime = System.currentTimeMillis() - recordReadTime;
        inputJobMetrics.increaseDatabaseReadTime(dbReadTime);
    }

    @Override
    public void onRecordReadingException(Throwable throwable) {
        logger.warn("action=record_reading_exception", throwable);
        inputJobMetrics.increaseReaderErrorCount();
    }
}
