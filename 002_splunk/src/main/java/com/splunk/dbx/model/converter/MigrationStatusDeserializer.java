/*
 * Reads a migration status from the token text by exact enum constant name.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.splunk.dbx.model.conf.MigrationStatus;

public class MigrationStatusDeserializer extends JsonDeserializer<MigrationStatus> {

    @Override
    public MigrationStatus deserialize(JsonParser p, DeserializationContext ctxt) {
        try {
            return MigrationStatus.valueOf(p.getText());
        } catch (Exception e) {
            return MigrationStatus.NONE;
        }
    }
}
