/*
 * Splits a comma-separated string into a list of trimmed strings, the reading side used for fields
 * such as the cluster mode list.
 */
package com.splunk.dbx.model.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ListCommaSeparatedDeserializer extends JsonDeserializer<List<String>> {

    private static final String VALUE_SEPARATOR = ",";

    public ListCommaSeparatedDeserializer() {
    }

    @Override
    public List<String> deserialize(final JsonParser parser, final DeserializationContext ctxt) throws IOException {
        // For example, " a, b ,c" gives [a, b, c], and "a,b," gives [a, b] because split drops
        // trailing empty pieces. An empty string gives a single empty entry.
        return Arrays.stream(parser.getText().split(VALUE_SEPARATOR)).map(String::trim).collect(Collectors.toList());
    }
}
