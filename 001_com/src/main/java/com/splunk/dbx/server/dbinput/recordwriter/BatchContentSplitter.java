package com.splunk.dbx.server.dbinput.recordwriter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class aims to split content of a batch to a smaller batches
 * according to the limit of a single HEC event
 *
 */
public class BatchContentSplitter {

    private static final Logger logger = LoggerFactory.getLogger(BatchContentSplitter.class);

    private final long maxBatchContentLength;

    public BatchContentSplitter(long maxBatchContentLength) {
        this.maxBatchContentLength = maxBatchContentLength;
    }

    /**
     * Splits a source batch into several smaller batches
     * Events which are not smaller than maxContentLength, will be ignored.
     * However, it will log helpful information about ignored events.
     *
     * @param events list of event records with byte[] data
     * @return list of smaller batches where each smaller batch is not bigger than maximum limit
     */
    public final List<List<byte[]>> split(List<byte[]> events) {

        // Each batch stays strictly below the limit. With a limit of 100, events of 40, 50 and 20
        // bytes give [40, 50] then [20], since 90 + 20 reaches 100; 40 + 60 also starts a new
        // batch. Empty input gives no batches.
        List<List<byte[]>> eventBatches = new ArrayList<>();
        int currentBatchLength = 0;

        for (byte[] event : events) {
            if (isSmallerThanSingleEventLimit(event)) {
                if (isNewBatchRequired(currentBatchLength, event.length, eventBatches)) {
                    currentBatchLength = 0;
                    eventBatches.add(new ArrayList<>());
                }
                addEventToLastBatch(event, eventBatches);
                currentBatchLength += event.length;
            } else {
                ignoreOverSizedEvent(event);
            }
        }

        return eventBatches;
    }

    private void ignoreOverSizedEvent(byte[] event) {
        // The event is at least the limit long, so the slice of min(100, limit) bytes stays in
        // range.
        int eventSummaryLength = (int) Math.min(100, maxBatchContentLength);
        if (logger.isWarnEnabled()) {
            logger.warn("action=event_ignored_because_of_exceeding_hec_limit event_length={} hec_max_content_length={} event={}...",
                    event.length, maxBatchContentLength, new String(event, 0, eventSummaryLength, StandardCharsets.UTF_8));
        }
    }

    private boolean isNewBatchRequired(int currentBatchLength, int currentEventLength, List<List<byte[]>> eventBatches) {
        return currentBatchLength + currentEventLength >= maxBatchContentLength
                || eventBatches.isEmpty();
    }

    private void addEventToLastBatch(byte[] event, List<List<byte[]>> eventBatches) {
        eventBatches.get(eventBatches.size() - 1).add(event);
    }

    private boolean isSmallerThanSingleEventLimit(byte[] event) {
        // Events of exactly the limit or more are dropped, not sent alone.
        return event.length < maxBatchContentLength;
    }


}
