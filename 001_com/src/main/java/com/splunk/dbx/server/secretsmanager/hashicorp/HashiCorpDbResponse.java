/*
 * Reads a HashiCorp Vault JSON response down to the password nested in its data object, and
 * ignores every other property.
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
public class HashiCorpDbResponse implements Serializable {

    /**
     * This field has no JSON mapping of its own and is filled only by setData.
     */
    private String password;

    /**
     * The database engine's static credentials sit under data.
     */
    @JsonProperty("data")
    private void setData(Map<String, Object> data) {
        // A missing or null data object leaves password null. A password value that is not a
        // string makes the cast fail during deserialization.
        if (data != null) {
            this.password = (String) data.get("password");
        }
    }
}
