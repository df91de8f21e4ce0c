/*
 * Writes a list of field mappings as one JSON string: each mapping becomes input:output, or
 * input:output:type when a type is set, and the entries are joined with commas.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.splunk.dbx.model.conf.Mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingListSerializer extends JsonSerializer<List<Mapping>> {

    private static final Logger logger = LoggerFactory.getLogger(MappingListSerializer.class);

    @Override
    public void serialize(List<Mapping> mappingList, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // A null list writes no token at all, while an empty list writes an empty string.
        if (mappingList == null) {
            return;
        }

        List<String> ret = new ArrayList<>();
        for (Mapping oneMapping : mappingList) {
            List<String> item = new ArrayList<>();
            // Mappings missing either side are left out of the output. For example, [a→b,
            // (empty)→c, d→e with a type whose toString is X] yields "a:b,d:e:X".
            if (Strings.isNullOrEmpty(oneMapping.getInput()) || Strings.isNullOrEmpty(oneMapping.getOutput())) {
                logger.warn("action=convert_mapping_skip_invalid_mapping");
                continue;
            }

            item.add(oneMapping.getInput());
            item.add(oneMapping.getOutput());
            if (oneMapping.getType() != null) {
                item.add(oneMapping.getType().toString());
            }
            ret.add(Joiner.on(":").join(item));
        }

        gen.writeString(Joiner.on(",").join(ret));
    }
}
