/*
 * Jackson model for a Vault login reply that keeps the request ID and the client token taken from
 * the auth object.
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
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HashiCorpLoginResponse implements Serializable {

    @JsonProperty("request_id")
    private String requestId;

    private String clientToken;

    /**
     * Jackson calls this for the auth field. A null auth or a missing client_token leaves
     * clientToken null, which the strategy treats as a failed login.
     */
    @JsonProperty("auth")
    private void setAuth(Map<String, Object> auth) {
        if (auth != null) {
            this.clientToken = (String) auth.get("client_token");
        }
    }
}
