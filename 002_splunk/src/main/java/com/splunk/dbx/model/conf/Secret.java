/*
 * Holds one key and value record of a KV Store collection, bound to and from JSON by Jackson.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.splunk.dbx.model.annotation.ApiPath;

/**
 * A record of the KV Store collection "secret": its key names the secret.
 */
@ApiPath(baseUrl = "storage/collections/data/secret", entityId = "{0}")
public class Secret {

    /**
     * The store names its record id _key, so that JSON name is mapped onto this field in both
     * directions.
     */
    @JsonProperty("_key")
    private String key;

    private String value;

    /**
     * Jackson needs this no-argument constructor to bind records.
     */
    public Secret() {
    }

    public Secret(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
