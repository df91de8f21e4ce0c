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

/**
 * Reads Properties from a JSON object held inside a string value. For example "{\"user\":\"x\"}"
 * gives the single property user=x.
 */
public class PropertiesDeserializer extends JsonDeserializer<Properties> {

    private static final ObjectReader MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false)
            .readerFor(Map.class);

    @Override
    public Properties deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        Map<String, String> map = MAPPER.readValue(parser.getText());

        Properties properties = new Properties();

        // Values must be JSON strings. A number or a list fails the cast to String, and a null key
        // or value is rejected by Properties.
        map.forEach(properties::setProperty);

        return properties;
    }
}
