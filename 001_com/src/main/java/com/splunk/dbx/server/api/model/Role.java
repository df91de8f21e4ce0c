package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A role's name with its capabilities and imported roles as the host lists them.
 */
@Getter
public class Role {

    private final String name;
    private final Object capabilities;
    @JsonProperty("imported_roles")
    private final Object importedRoles;

    public Role(com.splunk.Role role) {
        this.name = role.getTitle();
        this.capabilities = role.get("capabilities");
        this.importedRoles = role.get("imported_roles");
    }
}
