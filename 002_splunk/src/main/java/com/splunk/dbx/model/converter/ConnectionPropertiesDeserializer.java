/*
 * Turns connection properties stored as a string of JSON object text into java.util.Properties. It
 * parses that text again and copies each entry as a string. A null text gives empty Properties,
 * and a parse failure is logged and rethrown as JsonParseException.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.dbx.message.MessageEnum;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPropertiesDeserializer extends JsonDeserializer<Properties> {

    public static final Logger logger = LoggerFactory.getLogger(ConnectionPropertiesDeserializer.class);

    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    @Override
    public Properties deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        // Created up front so a null text returns an empty object, never null.
        Properties properties = new Properties();
        String text = parser.getText();
        if (text == null) {
            return properties;
        }

        try {
            // Each value is stored through toString. For example, {"port":5432,"ssl":true} gives
            // port="5432" and ssl="true", and a nested object becomes its Map string form.
            Map<String, Object> maps = mapper.readValue(text, Map.class);
            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue().toString());
            }
            return properties;
        } catch (IOException e) {
            // Logs the cause, then throws a JsonParseException with only the localized message.
            logger.warn("action=fail_to_deserialize_connection_properties", e);
            throw new JsonParseException(parser, MessageEnum.CONF_JSON_FIELD_DESERIALIZE_ERROR.getLocalizedMessage());
        }
    }
}
