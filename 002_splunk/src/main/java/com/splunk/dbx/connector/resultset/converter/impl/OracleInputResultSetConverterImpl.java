/*
 * Makes Oracle TIMESTAMP checkpoints numeric, as epoch milliseconds. Null timestamps and every
 * other column type fall back to the parent's unquoted text.
 */
package com.splunk.dbx.connector.resultset.converter.impl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class OracleInputResultSetConverterImpl extends InputResultSetConverterImpl {
    @Override
    public String getCheckpointValue(int idx, ResultSet rs, ResultSetMetaData meta) throws SQLException {
        if (meta.getColumnType(idx) == Types.TIMESTAMP) {
            Timestamp ts = rs.getTimestamp(idx);
            if (ts != null) {
                // For example, 1970-01-01 00:00:01 UTC gives "1000".
                return String.valueOf(ts.getTime());
            }
        }
        return super.getCheckpointValue(idx, rs, meta);
    }
}
