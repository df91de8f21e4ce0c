/*
 * Informix dialect: field names are emitted without any quoting.
 */
package com.splunk.dbx.connector.sqlbuilder.impl;

public class InformixSQLBuilderImpl extends DefaultSQLBuilderImpl {

    @Override
    public String getQuoteChar() {
        return "";
    }
}
