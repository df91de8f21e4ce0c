/*
 * Joins a string list with commas into one string token, with no spaces added between entries.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

public class ListToStringSerializer extends JsonSerializer<List<String>> {

    public ListToStringSerializer() {
    }

    @Override
    public void serialize(final List<String> values, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
        String commaSeparatedValues = "";
        // A null list becomes an empty string, so the field is never written as JSON null.
        if (values != null) {
            commaSeparatedValues = String.join(",", values);
        }
        gen.writeString(commaSeparatedValues);
    }
}
