/*
 * Severity levels a processor passes to ResultWriter.writeMessage.
 */
package com.splunk.search.support;

public enum MessageLevel {
    @SuppressWarnings("unused")
    DEBUG,
    @SuppressWarnings("unused")
    INFO,
    WARN,
    @SuppressWarnings("unused")
    ERROR,
    FATAL;
}
