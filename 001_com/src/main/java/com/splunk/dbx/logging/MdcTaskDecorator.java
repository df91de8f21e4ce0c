/*
 * Carries the caller's SLF4J MDC context into a task run on another thread: the constructor
 * snapshots the current MDC, and run installs that snapshot, runs the task, then clears the MDC.
 */
package com.splunk.dbx.logging;

import java.util.Map;

import org.slf4j.MDC;

public class MdcTaskDecorator implements Runnable {

    private final Runnable task;
    private final Map<String, String> copyOfContextMap;

    public MdcTaskDecorator(final Runnable task) {
        this.task = task;
        this.copyOfContextMap = MDC.getCopyOfContextMap();
    }

    @Override
    public void run() {
        try {
            // MDC.setContextMap replaces the whole map, so the running thread sees only the
            // captured entries.
            MDC.setContextMap(copyOfContextMap);
            task.run();
        } finally {
            MDC.clear();
        }
    }
}
