/*
 * Hands each easybatch batch to the HEC upload service and adds the returned byte count to the
 * job's upload metrics. open and close are no-ops.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.splunk.dbx.server.task.listeners.InputJobMetrics;

import org.easybatch.core.record.Batch;
import org.easybatch.core.writer.RecordWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records to HEC endpoint
 */
public class HecEventWriter implements RecordWriter {

    private static final Logger logger = LoggerFactory.getLogger(HecEventWriter.class);

    private final HttpEventCollectorService hecService;

    private final InputJobMetrics inputJobMetrics;

    public HecEventWriter(HttpEventCollectorService hecService, InputJobMetrics inputJobMetrics) {
        this.hecService = hecService;
        this.inputJobMetrics = inputJobMetrics;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void writeRecords(Batch batch) throws Exception {
        logger.info("action=write_records batch_size={}", batch.size());
        // An exception from the upload propagates out of writeRecords, so the metrics update is
        // skipped for a failed batch.
        long result = hecService.uploadEvents(batch.iterator());
        inputJobMetrics.increaseHecUploadBytes(result);
    }
}
