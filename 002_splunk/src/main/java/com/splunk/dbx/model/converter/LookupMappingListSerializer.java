/*
 * Writes a LookupMapping list as one string token holding its JSON array, the form
 * LookupMappingListDeserializer parses back.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.splunk.dbx.model.conf.LookupMapping;

import java.io.IOException;
import java.util.List;

public class LookupMappingListSerializer extends JsonSerializer<List<LookupMapping>> {

    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    @Override
    public void serialize(List<LookupMapping> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The list goes to text through a separate mapper first, so the outer document holds
        // escaped JSON instead of a nested array.
        gen.writeString(mapper.writeValueAsString(value));
    }
}
