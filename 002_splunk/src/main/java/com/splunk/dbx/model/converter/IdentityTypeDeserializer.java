/*
 * Maps the token text to IdentityType through fromValue. It falls back to NORMAL whenever
 * fromValue returns an empty Optional.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.splunk.dbx.model.conf.IdentityType;

import java.io.IOException;
import java.util.Optional;

public class IdentityTypeDeserializer extends JsonDeserializer<IdentityType> {

    @Override
    public IdentityType deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        Optional<IdentityType> optFromValue = IdentityType.fromValue(parser.getText());
        return optFromValue.orElse(IdentityType.NORMAL);
    }
}
