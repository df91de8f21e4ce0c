/*
 * Writes a migration status as its enum constant name, and writes NONE for a null value, which is
 * the same default MigrationStatusDeserializer falls back to.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.splunk.dbx.model.conf.MigrationStatus;

import java.io.IOException;
import java.util.Objects;

public class MigrationStatusSerializer extends JsonSerializer<MigrationStatus> {

    @Override
    public void serialize(MigrationStatus value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(Objects.requireNonNullElse(value, MigrationStatus.NONE).name());
    }
}
