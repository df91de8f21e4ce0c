/*
 * Converts a JSON text token into a ZoneId during Jackson deserialization, and gives null for
 * empty text.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;

public class ZoneIdDeserializer extends JsonDeserializer<ZoneId> {
    @Override
    public ZoneId deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        // Empty text skips ZoneId.of, which would reject it.
        if (StringUtils.isNotEmpty(p.getText())) {
            // ZoneId.of throws on a malformed or unknown zone id.
            return ZoneId.of(p.getText());
        }
        return null;
    }
}
