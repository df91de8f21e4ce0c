/*
 * Wraps a task so that it runs after TraceIdConfigurer.configureTraceId is called on the executing
 * thread. The thread's MDC is cleared afterwards, even if the task throws.
 */
package com.splunk.dbx.logging;

import org.slf4j.MDC;

public class TraceIdTaskDecorator implements Runnable {

    private final Runnable task;

    public TraceIdTaskDecorator(final Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // The returned id is not used here; only the configurer call matters before the task
            // runs.
            TraceIdConfigurer.configureTraceId();
            task.run();
        } finally {
            MDC.clear();
        }
    }
}
