/*
 * Writes Properties as one string token containing a JSON object of name to value pairs, the shape
 * ConnectionPropertiesDeserializer reads back.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConnectionPropertiesSerializer extends JsonSerializer<Properties> {

    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    @Override
    public void serialize(Properties value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        Map<String, String> properties = new HashMap<>();
        // stringPropertyNames returns only entries whose key and value are strings, including any
        // defaults. Because a HashMap collects them, key order in the output is not fixed.
        for (String name : value.stringPropertyNames()) {
            properties.put(name, value.getProperty(name));
        }
        gen.writeString(mapper.writeValueAsString(properties));
    }
}
