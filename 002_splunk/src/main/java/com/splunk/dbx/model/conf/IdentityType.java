/*
 * Lists the identity kinds with the lowercase string each one uses in JSON and in lookups.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

public enum IdentityType {
    @JsonProperty("cyberark")
    CYBER_ARK("cyberark"),
    @JsonProperty("hashicorp")
    HASHICORP("hashicorp"),
    @JsonProperty("token")
    TOKEN("token"),
    @JsonProperty("normal")
    NORMAL("normal");

    private final String value;

    IdentityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive; an unknown string, a different case or null gives an
     * empty Optional, so "Token" finds nothing.
     */
    public static Optional<IdentityType> fromValue(String givenName) {
        return Stream.of(IdentityType.values()).filter(type -> type.value.equals(givenName)).findFirst();
    }
}
