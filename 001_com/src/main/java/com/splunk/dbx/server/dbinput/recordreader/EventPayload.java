/*
 * Pairs a list of field names with a list of row values for one event; both lists are stored as
 * passed, without copying, and never replaced.
 */
package com.splunk.dbx.server.dbinput.recordreader;

import com.google.common.base.MoreObjects;

import java.util.List;

public class EventPayload {
    private final List<String> fields;
    private final List<String> row;

    public EventPayload(List<String> fields, List<String> row) {
        this.fields = fields;
        this.row = row;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<String> getRow() {
        return row;
    }

    @Override
    public String toString() {
        // The field list appears under the label fieldNames in the output.
        return MoreObjects.toStringHelper(EventPayload.class)
                .add("fieldNames", fields)
                .add("row", row)
                .toString();
    }
}
