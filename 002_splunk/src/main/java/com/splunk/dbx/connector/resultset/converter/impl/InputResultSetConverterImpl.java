/*
 * Adapts the base column conversion for input rows. Output values are wrapped in double quotes
 * with inner quotes escaped. Checkpoint values are returned as the base converter's raw text with
 * no quoting, and the read is traced in the log.
 */
package com.splunk.dbx.connector.resultset.converter.impl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputResultSetConverterImpl extends ResultSetConverterImpl {
    private static final Logger logger = LoggerFactory.getLogger(InputResultSetConverterImpl.class);

    @Override
    public String getValue(int idx, ResultSet rs, ResultSetMetaData meta) throws SQLException {
        String sv = super.getValue(idx, rs, meta);
        // For example, the text a"b becomes "a\"b", so embedded quotes cannot end the field early.
        return String.format("\"%s\"", sv.replace("\"", "\\\""));
    }

    public String getCheckpointValue(int idx, ResultSet rs, ResultSetMetaData meta) throws SQLException {
        String value = super.getValue(idx, rs, meta);
        logger.trace("action=input_result_set_gets_checkpoint_value column_index={} checkpoint_value={}", idx, value);
        return value;
    }
}
