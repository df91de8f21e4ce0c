/*
 * Reads an InputConf.Checkpoint that arrives as a string whose content is itself JSON. The token
 * text is parsed a second time with a private mapper. Any parse failure is logged and turned into
 * a JsonParseException.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.InputConf;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointDeserializer extends JsonDeserializer<InputConf.Checkpoint> {

    public static final Logger logger = LoggerFactory.getLogger(CheckpointDeserializer.class);

    /**
     * Static and shared across all calls; unwrapping single-element arrays is switched off.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    @Override
    public InputConf.Checkpoint deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        String text = parser.getText();
        // A null token text yields a null checkpoint instead of an error.
        if (text == null) {
           return null;
        }

        try {
            return mapper.readValue(text, InputConf.Checkpoint.class);
        } catch (IOException e) {
            logger.warn("action=fail_to_deserialize_init_checkpoint", e);
            throw new JsonParseException(parser, MessageEnum.CONF_JSON_FIELD_DESERIALIZE_ERROR.getLocalizedMessage());
        }
    }
}
