/*
 * Reads an OnError setting from the token text by exact enum constant name. An unknown name,
 * different casing or null text yields FAIL_FAST instead of an error.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.splunk.dbx.model.conf.OnError;

public class OnErrorDeserializer extends JsonDeserializer<OnError> {

    @Override
    public OnError deserialize(JsonParser parser, DeserializationContext ctxt) {
        try {
            return OnError.valueOf(parser.getText());
        } catch (Exception e) {
            return OnError.FAIL_FAST;
        }
    }
}
