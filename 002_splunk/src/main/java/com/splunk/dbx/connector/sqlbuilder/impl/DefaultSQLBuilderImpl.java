/*
 * Quotes field names with double quotes, and subclasses change only the quote character.
 */
package com.splunk.dbx.connector.sqlbuilder.impl;

import com.splunk.dbx.connector.sqlbuilder.SQLBuilder;

public class DefaultSQLBuilderImpl implements SQLBuilder {

    final static String COMMAS = ",";

    @Override
    public String getQuoteChar() {
        return "\"";
    }

    @Override
    public String buildFieldNames(String... fields) {
        StringBuilder buff = new StringBuilder();
        for (String field : fields) {
            buff.append(getQuoteChar());
            buff.append(field);
            buff.append(getQuoteChar());
            buff.append(COMMAS);
        }

        // Removes the trailing comma. For example, fields a and b give "a","b", and no fields give
        // an empty string.
        return buff.length() > 0 ? buff.substring(0, buff.length() - 1) : buff.toString();
    }

    @Override
    public String buildFieldName(String field) {
        return String.format("%s%s%s", getQuoteChar(), field, getQuoteChar());
    }
}
