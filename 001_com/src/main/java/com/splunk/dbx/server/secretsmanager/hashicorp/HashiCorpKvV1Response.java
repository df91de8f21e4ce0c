/*
 * Jackson model for a KV version 1 read. The top-level data object maps directly onto keys as a
 * flat string map, and unknown fields are ignored.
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
public class HashiCorpKvV1Response implements Serializable {

    @JsonProperty("request_id")
    private String requestId;

    @JsonProperty("data")
    private Map<String, String> keys;
}
