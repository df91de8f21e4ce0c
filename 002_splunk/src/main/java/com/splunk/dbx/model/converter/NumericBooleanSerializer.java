/*
 * Writes Boolean properties as JSON numbers instead of true or false.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a boolean as 1 or 0, the form NumericBooleanDeserializer reads back.
 */
public class NumericBooleanSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Null counts as false, because Boolean.TRUE.equals(null) is false, so a null value is
        // written as 0.
        gen.writeNumber(Boolean.TRUE.equals(value) ? 1 : 0);
    }
}
