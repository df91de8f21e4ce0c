/*
 * Describes the app's health as a severity-ranked status plus free-text details. It is built by
 * chained calls and written to JSON with the status as an integer severity_level.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Health status of the app, reported as an overall severity level plus details.
 */
public class HealthStatus {

    public enum Status {

        NOT_APPLICABLE, OK, INFO, WARNING, ERROR;

        @JsonCreator
        static Status fromSeverityLevel(int i) {
            // Inverts getSeverityLevel by shifting one place: -1 gives NOT_APPLICABLE and 2 gives
            // WARNING. A value below -1 or above 3 throws ArrayIndexOutOfBoundsException, and
            // reordering the constants changes every level.
            return Status.values()[i + 1];
        }

        // severity levels start at -1 for NOT_APPLICABLE
        @JsonValue
        public int getSeverityLevel() {return ordinal() - 1;}

    }

    private Status status = null;

    private final Collection<String> details = new ArrayList<>();

    @JsonProperty("severity_level")
    public Status getStatus() {
        return status;
    }

    public HealthStatus status(Status status) {
        this.status = status;
        return this;
    }

    public Collection<String> getDetails() {
        // Callers get a read-only view, so details can only grow through addDetail.
        return Collections.unmodifiableCollection(details);
    }

    public HealthStatus addDetail(String detail) {
        details.add(detail);
        return this;
    }

    public HealthStatus addDetail(Exception error) {
        // Stores only the exception's localized message, which may be null.
        details.add(error.getLocalizedMessage());
        return this;
    }

    public HealthStatus addDetail(Collection<Exception> errors) {
        errors.forEach(this::addDetail);
        return this;
    }
}
