/*
 * Holds the AppRole credentials and writes them to JSON under the snake_case keys role_id and
 * secret_id. The class is Serializable, and unknown keys are ignored when a body is read.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the AppRole login.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HashiCorpLoginRequest implements Serializable {

    /**
     * The role id is sent as role_id.
     */
    @JsonProperty("role_id")
    private String roleId;

    /**
     * The secret id is sent as secret_id.
     */
    @JsonProperty("secret_id")
    private String secretId;
}
