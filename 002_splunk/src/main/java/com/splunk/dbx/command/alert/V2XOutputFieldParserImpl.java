/*
 * Wraps another output-field parser, reusing its JSON node, and looks up the output field under
 * the mi_output_name key.
 */
package com.splunk.dbx.command.alert;

public class V2XOutputFieldParserImpl extends OutputFieldParser{
    private static final String nodeName = "mi_output_name";

    public V2XOutputFieldParserImpl(OutputFieldParser parser) {
        super(parser.getJsonNode());
        decorated = parser;
    }

    @Override
    public String extractOutputField() {
        return extractOutputFieldImpl(nodeName);
    }
}
