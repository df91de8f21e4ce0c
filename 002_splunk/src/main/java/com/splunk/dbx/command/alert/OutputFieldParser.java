/*
 * Extracts the output name from an alert JSON tree. The base extractOutputField returns null.
 * Subclasses call extractOutputFieldImpl, which takes a non-null answer from the decorated parser
 * or else the text of the first output_name key found anywhere in the tree, or null.
 */
package com.splunk.dbx.command.alert;

import com.fasterxml.jackson.databind.JsonNode;

public class OutputFieldParser {
    private static final String NODE_NAME = "output_name";
    private final JsonNode jsonNode;
    OutputFieldParser decorated;

    public OutputFieldParser(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    public JsonNode getJsonNode() {
        return jsonNode;
    }

    public String extractOutputField() {
        return null;
    }

    /**
     * A non-null result from the wrapped parser wins; only otherwise is the given key (output_name by default)
     * searched.
     */
    String extractOutputFieldImpl() {
        return extractOutputFieldImpl(NODE_NAME);
    }

    String extractOutputFieldImpl(String nodeName) {
        // decorated must be set before this runs; OutputFieldParserImpl assigns it in its
        // constructor.
        String ret = decorated.extractOutputField();
        if (ret != null) {
            return ret;
        }
        JsonNode node = getJsonNode().findValue(nodeName);
        if (node == null) {
            return null;
        }
        return node.asText();
    }
}
