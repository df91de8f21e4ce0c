/*
 * Writes a checkpoint as one JSON string token holding the checkpoint's own JSON, the form
 * CheckpointDeserializer parses back.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.splunk.dbx.model.conf.InputConf;

import java.io.IOException;

public class CheckpointSerializer extends JsonSerializer<InputConf.Checkpoint> {

    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    @Override
    public void serialize(InputConf.Checkpoint ckpt, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The checkpoint is rendered to text by a separate mapper first, so the outer document
        // holds escaped JSON rather than a nested object.
        gen.writeString(mapper.writeValueAsString(ckpt));
    }
}
