/*
 * Turns configuration boolean strings into Boolean by passing the token text to
 * ConfigHelper.toBoolean, and turns text the helper does not recognize into a JSON parse error.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.splunk.dbx.utils.ConfigHelper;

import java.io.IOException;
import java.util.Optional;

public class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return parseSplunkBoolStrings(parser.getText(), context);
    }

    /**
     * Static, so it can be called with raw text outside Jackson's deserializer dispatch. An empty
     * Optional from the helper means the text matched none of the accepted spellings.
     */
    public static Boolean parseSplunkBoolStrings(String text, DeserializationContext context) throws IOException {
        Optional<Boolean> booleanOptional = ConfigHelper.toBoolean(text);
        if (booleanOptional.isPresent()) {
            return booleanOptional.get();
        }
        String msg = "only \"true\", \"t\", \"1\" or \"false\", \"f\", \"0\" recognized";
        throw new JsonParseException(context.getParser(), msg);
    }
}
