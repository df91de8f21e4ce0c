/*
 * Wraps another parser and, when that parser yields no name, reads the output name from the saved
 * search's output_name key.
 */
package com.splunk.dbx.server.api.service.conf.impl.outputservice;

/**
 * Output name parser for the current version
 */
public class OutputNameParserImpl extends OutputNameParser {

    private static final String OUTPUT_KEY_NAME = "action.alert_output.param.output_name";

    OutputNameParserImpl(OutputNameParser parser) {
        super(parser.getSavedSearch());
        this.decorated = parser;
    }

    @Override
    public String getOutputName() {
        return getOutputNameImpl(OUTPUT_KEY_NAME);
    }
}
