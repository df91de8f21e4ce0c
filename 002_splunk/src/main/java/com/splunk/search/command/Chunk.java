package com.splunk.search.command;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.search.support.Metadata;

import java.util.Map;

/**
 * One protocol version 2 chunk: JSON metadata and an optional CSV body.
 */
class Chunk {
    /**
     * The host sends metadata keys that Metadata and SearchInfo do not declare; they are skipped.
     */
    private static final ObjectMapper LENIENT_MAPPER =
            Util.MAPPER.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Map<String, Object> metadata;
    private String body;

    Chunk(String metadataJson, String body) {
        this(Util.jsonToMap(metadataJson), body);
    }

    Chunk(Map<String, Object> metadata, String body) {
        this.metadata = metadata;
        this.body = body;
    }

    Chunk(Map<String, Object> metadata) {
        this(metadata, null);
    }

    public String getAction() {
        Object action = metadata.get("action");
        return action == null ? null : action.toString();
    }

    public Metadata getMetadata() {
        return LENIENT_MAPPER.convertValue(metadata, Metadata.class);
    }

    public String getMetadataAsJson() {
        return Util.marshalToJson(metadata);
    }

    public boolean isFinished() {
        return Boolean.TRUE.equals(metadata.get("finished"));
    }

    public boolean hasData() {
        return body != null && !body.isEmpty();
    }

    public String getBody() {
        return body;
    }

    /**
     * Length of the body in encoded bytes, as the chunk header counts it.
     */
    public long getBodyLength() {
        return hasData() ? body.getBytes(Util.DEFAULT_CHARSET).length : 0;
    }

    public void clear() {
        body = null;
    }
}
