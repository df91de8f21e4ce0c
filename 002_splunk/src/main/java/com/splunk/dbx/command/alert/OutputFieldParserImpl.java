/*
 * Wraps another parser over the same JSON tree and answers through extractOutputFieldImpl's
 * lookup.
 */
package com.splunk.dbx.command.alert;

public class OutputFieldParserImpl extends OutputFieldParser {
    public OutputFieldParserImpl(OutputFieldParser parser) {
        super(parser.getJsonNode());
        this.decorated = parser;
    }

    @Override
    public String extractOutputField() {
        return extractOutputFieldImpl();
    }
}
