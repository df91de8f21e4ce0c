package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads one comma-separated string as a list: parts are trimmed and empty parts dropped, so ""
 * gives an empty list and "a, b" gives [a, b].
 */
public class StringToListDeserializer extends JsonDeserializer<List<String>> implements CommaSeparatedListOperation {

    @Override
    public List<String> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return Arrays.stream(parser.getText().split(VALUE_SEPARATOR))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toList());
    }
}
