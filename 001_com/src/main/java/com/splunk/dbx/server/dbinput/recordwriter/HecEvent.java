/*
 * Holds one event body plus optional routing metadata and serializes it as a JSON object for
 * upload to HEC. The formatting processors build it from either a JSON object or a plain string,
 * then chain the with* setters to attach time, host, index, source, sourcetype and the rising
 * column value. toJson reads every field except the rising column value, which the writer reads
 * back instead to save a checkpoint.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Strings;

import java.util.Date;

/**
 *
 * Wrapper class to Events sent to HEC
 */

public class HecEvent {
    /**
     * Shared by all instances and used only to create the root node in toJson.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    private String host;
    private String source;
    private String sourceType;
    private String index;
    private Date time;
    private JsonNode event;
    /**
     * Not written by toJson; carried alongside the event so the writer can checkpoint the last
     * uploaded row.
     */
    private String risingColumnValue;

    public HecEvent(ObjectNode event) {
        this.event = event;
    }

    public HecEvent(String event) {
        this.event = new TextNode(event);
    }

    public String toJson() {
        ObjectNode rootNode = mapper.createObjectNode();
        // The "event" key is always present; each key below is added only when its field is
        // non-null, so unset metadata is left out rather than sent as JSON null.
        rootNode.set("event", event);

        if (host != null) {
            rootNode.put("host", host);
        }

        if (source != null) {
            rootNode.put("source", source);
        }

        if (sourceType != null) {
            rootNode.put("sourcetype", sourceType);
        }

        if (index != null) {
            rootNode.put("index", index);
        }

        if (time != null) {
            // Splits epoch milliseconds into seconds and a three-digit fraction, e.g.
            // 1700000000123 ms becomes "1700000000.123"; the result is stored as a JSON string,
            // not a number.
            String timeString = String.format("%d.%03d", time.getTime() / 1000L, time.getTime() % 1000L);
            rootNode.put("time", timeString);
        }

        return rootNode.toString();
    }

    public HecEvent withHost(String host) {
        this.host = host;
        return this;
    }

    public HecEvent withSource(String source) {
        this.source = source;
        return this;
    }

    public HecEvent withSourceType(String sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public HecEvent withIndex(String index) {
        this.index = index;
        return this;
    }

    public HecEvent withTime(Date time) {
        this.time = time;
        return this;
    }

    public HecEvent withRisingColumnValue(String value) {
        // Null or empty values are ignored, so an earlier non-empty value is kept rather than
        // cleared.
        if (!Strings.isNullOrEmpty(value)) {
            this.risingColumnValue = value;
        }
        return this;
    }

    public String getHost() {
        return host;
    }

    public String getSource() {
        return source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getIndex() {
        return index;
    }

    public Date getTime() {
        return time;
    }

    public JsonNode getEvent() {
        return event;
    }

    public String getRisingColumnValue() {
        return risingColumnValue;
    }
}
