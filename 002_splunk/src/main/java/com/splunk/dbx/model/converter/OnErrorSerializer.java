/*
 * Writes an OnError setting as its enum constant name, and substitutes FAIL_FAST for null, which
 * is the same default OnErrorDeserializer falls back to.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.splunk.dbx.model.conf.OnError;

import java.io.IOException;
import java.util.Objects;

public class OnErrorSerializer extends JsonSerializer<OnError> {

    @Override
    public void serialize(OnError value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(Objects.requireNonNullElse(value, OnError.FAIL_FAST).name());
    }
}
