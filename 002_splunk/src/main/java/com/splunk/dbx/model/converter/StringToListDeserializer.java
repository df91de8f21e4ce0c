package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads one comma-separated string as a list of trimmed parts with empty parts dropped, so ""
 * gives an empty list and "a, b" gives [a, b].
 */
public class StringToListDeserializer extends ListCommaSeparatedDeserializer implements CommaSeparatedListOperation {

    @Override
    public List<String> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return super.deserialize(parser, context).stream().filter(value -> !value.isEmpty()).collect(Collectors.toList());
    }
}
