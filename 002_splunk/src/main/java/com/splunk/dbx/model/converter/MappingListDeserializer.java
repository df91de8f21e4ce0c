/*
 * Parses a comma-separated string of colon-separated entries into Mapping objects. Entries with a
 * third part also carry an integer.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.google.common.base.Strings;
import com.splunk.dbx.model.conf.Mapping;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MappingListDeserializer extends JsonDeserializer<List<Mapping>> {

    @Override
    public List<Mapping> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String mappings = parser.getText();
        // Null or empty text gives an empty list from Collections.emptyList.
        if (Strings.isNullOrEmpty(mappings)) {
            return Collections.emptyList();
        }
        // Example: "a:b, c:d:3" yields Mapping("a","b") and Mapping("c","d",3). Parts beyond the
        // third are ignored, and a non-numeric third part makes parseInt throw
        // NumberFormatException.
        return Stream.of(mappings.split(","))
                .map(String::trim)
                .map(e -> e.split(":"))
                .map(e -> {
                    if (e.length > 2) {
                        return new Mapping(e[0], e[1], Integer.parseInt(e[2]));
                    }
                    return new Mapping(e[0], e[1]);
                })
                .collect(Collectors.toList());
    }
}
