/*
 * Wraps another parser and, when that parser yields no name, reads the output name from the saved
 * search's mi_output_name key.
 */
package com.splunk.dbx.server.api.service.conf.impl.outputservice;

/**
 * Output name parser for dbconnect V2x
 */
public class V2XOutputNameParserImpl extends OutputNameParser {

    private static final String OUTPUT_KEY_NAME = "action.alert_output.param.mi_output_name";

    public V2XOutputNameParserImpl(OutputNameParser parser) {
        super(parser.getSavedSearch());
        this.decorated = parser;
    }

    @Override
    public String getOutputName() {
        return getOutputNameImpl(OUTPUT_KEY_NAME);
    }
}
