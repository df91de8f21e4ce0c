package com.splunk.dbx.logging;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

/**
 * Creates a random traceId and adds it to the MDC context,
 * so that it gets written into the logs.
 */
@Slf4j
public class TraceIdConfigurer {

    /**
     * Static helper only.
     */
    private TraceIdConfigurer() {
    }

    public static final String TRACE_ID = "trace.id";

    /**
     * MDC is per thread, so the id tags only logs from the calling thread. It replaces any earlier
     * trace.id there and is not removed here.
     */
    public static String configureTraceId() {
        String traceId = UUID.randomUUID().toString();
        MDC.put(TRACE_ID, traceId);
        log.debug("Trace Id: {} added to the MDC.", traceId);
        return traceId;
    }
}
