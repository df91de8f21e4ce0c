/*
 * Contract for objects that supply a ResultSetConverterImpl when asked.
 */
package com.splunk.dbx.connector.resultset.converter;

import com.splunk.dbx.connector.resultset.converter.impl.ResultSetConverterImpl;

public interface ResultSetConverter {
    ResultSetConverterImpl invokeConverter();
}
