/*
 * Holds whether an identity is disabled, with Lombok generating accessors, equality and both
 * constructors.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class IdentityStatus implements Serializable {

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean disabled;

    /**
     * Derived inverse of disabled; as a public is-getter, Jackson also writes it as an enabled
     * property.
     */
    public boolean isEnabled() {
        return !disabled;
    }
}
