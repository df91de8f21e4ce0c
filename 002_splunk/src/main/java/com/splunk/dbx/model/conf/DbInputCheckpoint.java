/*
 * A plain bean for one checkpoint record, read and written through Jackson. The ApiPath gives the
 * collection URL, and entityId "{0}" is the placeholder for a single record's id.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.splunk.dbx.model.annotation.ApiPath;

/**
 * A DB input's checkpoint, one record of the KV Store collection "dbx_db_input". The key is
 * assigned by the KV Store on create.
 */
@ApiPath(baseUrl = "storage/collections/data/dbx_db_input", entityId = "{0}")
public class DbInputCheckpoint {

    /**
     * Serialised as the KV Store "_key" attribute; it stays null on a new record until the KV
     * Store assigns one.
     */
    @JsonProperty("_key")
    private String key;
    private String inputName;
    /**
     * The checkpoint is held as text whatever the column's SQL type; columnType records that type
     * separately.
     */
    private String value;
    private String appVersion;
    /**
     * An Integer rather than an int, so a record without a column type reads back as null.
     */
    private Integer columnType;
    private String timestamp;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getInputName() {
        return inputName;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Integer getColumnType() {
        return columnType;
    }

    public void setColumnType(Integer columnType) {
        this.columnType = columnType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Prints every field, the checkpoint value and key included.
        return "DbInputCheckpoint{key='" + key + "', inputName='" + inputName + "', value='" + value
                + "', appVersion='" + appVersion + "', columnType=" + columnType + ", timestamp='" + timestamp + "'}";
    }
}
