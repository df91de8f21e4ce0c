/*
 * MySQL dialect: field names are wrapped in backticks instead.
 */
package com.splunk.dbx.connector.sqlbuilder.impl;

public class MySQLSQLBuilderImpl extends DefaultSQLBuilderImpl {
    @Override
    public String getQuoteChar() {
        return "`";
    }
}
