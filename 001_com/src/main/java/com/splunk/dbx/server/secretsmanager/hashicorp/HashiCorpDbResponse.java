package com.splunk.dbx.server.secretsmanager.hashicorp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HashiCorpDbResponse implements Serializable {

    @JsonProperty("request_id")
    private String requestId;

    private String username;

    private String password;

    /**
     * The database engine's static credentials sit under data.
     */
    @JsonProperty("data")
    private void setData(Map<String, Object> data) {
        if (data != null) {
            this.username = (String) data.get("username");
            this.password = (String) data.get("password");
        }
    }
}
