/*
 * Writes a time range as JSON null when it is null or has neither an earliest nor a latest bound.
 * Otherwise it hands the object to the generator's writeObject.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.splunk.dbx.model.conf.TimeRange;

import java.io.IOException;

public class TimeRangeSerializer extends JsonSerializer<TimeRange> {

    @Override
    public void serialize(TimeRange value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (value == null || value.getEarliest() == null && value.getLatest() == null) {
            gen.writeNull();
        } else {
            gen.writeObject(value);
        }
    }
}
