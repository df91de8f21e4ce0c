/*
 * Maps the token text to InputTemplateConf.InputType through fromValue. It uses EVENT whenever
 * fromValue returns null.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.splunk.dbx.model.conf.InputTemplateConf;

import java.io.IOException;

public class InputTypeDeserializer extends JsonDeserializer<InputTemplateConf.InputType> {

    @Override
    public InputTemplateConf.InputType deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        InputTemplateConf.InputType fromValue = InputTemplateConf.InputType.fromValue(parser.getText());
        return fromValue == null ? InputTemplateConf.InputType.EVENT : fromValue;
    }
}
