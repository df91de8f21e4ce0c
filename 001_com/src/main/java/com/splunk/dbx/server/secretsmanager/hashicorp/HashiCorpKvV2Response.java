/*
 * Jackson model for a KV version 2 read, where the secret's key-value pairs sit one level deeper,
 * inside data.data; unknown fields are ignored.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HashiCorpKvV2Response implements Serializable {

    @JsonProperty("request_id")
    private String requestId;

    private Map<String, String> keys;

    /**
     * Jackson passes the top-level data object here and keeps only its inner data map, e.g.
     * {data:{data:{user:a}}} gives keys {user:a}. A null data leaves keys unchanged.
     */
    @JsonProperty("data")
    private void setData(Map<String, Map<String, String>> data) {
        if (data != null) {
            this.keys = data.get("data");
        }
    }
}
