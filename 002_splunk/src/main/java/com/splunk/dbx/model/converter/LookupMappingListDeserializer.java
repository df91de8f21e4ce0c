/*
 * Reads a list of LookupMapping objects from a string value whose content is a JSON array, parsing
 * the token text again with a private mapper.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.dbx.model.conf.LookupMapping;

import java.io.IOException;
import java.util.List;

public class LookupMappingListDeserializer extends JsonDeserializer<List<LookupMapping>> {

    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    @Override
    public List<LookupMapping> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {

        // The TypeReference keeps the element type, so entries come back as LookupMapping objects
        // rather than maps. Parse errors propagate as IOException unchanged.
        return mapper.readValue(parser.getText(), new TypeReference<List<LookupMapping>>(){});
        
    }
}
