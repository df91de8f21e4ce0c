package com.splunk.search.support;

/**
 * Type of a search command as declared to the host. toString gives the wire value, so REPORTING
 * is sent as "reporting".
 */
public enum CommandType {
    STREAMING("streaming"),
    STATEFUL("stateful"),
    EVENTS("events"),
    REPORTING("reporting");

    private final String value;

    CommandType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
