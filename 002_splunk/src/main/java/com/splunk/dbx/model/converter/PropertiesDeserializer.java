/*
 * Builds java.util.Properties from a field whose text is itself a JSON object. A private reader
 * parses that text into a map, and every entry is stored as a string property.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class PropertiesDeserializer extends JsonDeserializer<Properties> {

    private static final ObjectReader MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false)
            .readerFor(Map.class);

    @Override
    public Properties deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        // The JSON comes from the current token's text, so a value such as "{\"a\":[1,2]}" arrives
        // as a string. Nested values keep their Java toString form, giving a=[1, 2].
        Map<String, Object> map = MAPPER.readValue(parser.getText());

        Properties properties = new Properties();

        // Each value is stored in its string form, so {"connectTimeout":10} gives connectTimeout=10.
        // A null value is rejected.
        map.forEach((key, value) -> properties.setProperty(key, value.toString()));

        return properties;
    }
}
