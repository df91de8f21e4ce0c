/*
 * Quotes column names with a dialect-specific quote character.
 */
package com.splunk.dbx.connector.sqlbuilder;

public interface SQLBuilder {

    String getQuoteChar();

    String buildFieldName(String field);

    String buildFieldNames(String... fields);
}
