/*
 * Reads a CyberArk JSON response down to just the password and ignores every other property.
 */
package com.splunk.dbx.server.secretsmanager.cyberark;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CyberArkAccountResponse implements Serializable {

    /**
     * The password arrives under the capitalized key Content and is exposed as password.
     */
    @JsonProperty("Content")
    private String password;
}
