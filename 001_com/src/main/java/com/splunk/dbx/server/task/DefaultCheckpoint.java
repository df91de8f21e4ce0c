package com.splunk.dbx.server.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * A checkpoint as the REST API takes it and as the legacy checkpoint files hold it, one JSON
 * object a line. The value is kept as text; the column type tells how to read it.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultCheckpoint implements Checkpoint {

    private String key;
    private String value;
    private String appVersion;
    private Integer columnType;
    private String timestamp;

    @JsonIgnore
    @Override
    public Object getValueAsObject() {
        return value;
    }

    public DefaultCheckpoint withCheckpointValue(String value) {
        this.value = value;
        return this;
    }

    public DefaultCheckpoint withAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public DefaultCheckpoint withColumnType(Integer columnType) {
        this.columnType = columnType;
        return this;
    }

    public DefaultCheckpoint withTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
