/*
 * Binds stored-procedure arguments and runs queries for Sybase on top of the generic JDBC
 * connector. Argument binding asks the driver for each parameter's SQL type and retries with more
 * generic types when that fails. Every query and metadata call first passes its SQL through
 * removeTailingSemicolon, then delegates to the inherited method with the other arguments
 * unchanged.
 */
package com.splunk.dbx.connector.connector.impl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class SybaseConnectorImpl extends JdbcConnectorImpl {

    public SybaseConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public void registerArguments(CallableStatement statement, String[] arguments) throws SQLException {
        // The driver may return null here; in that case every argument is bound as VARCHAR.
        ParameterMetaData meta = statement.getParameterMetaData();
        // JDBC parameter indexes start at 1 while the array starts at 0, so three arguments bind
        // indexes 1, 2 and 3 from arguments[0], [1] and [2].
        for (int n = 1; n <= arguments.length; n++) {
            try {
                if (meta != null) {
                    register.setArgument(statement, n, meta.getParameterType(n), arguments[n - 1]);
                } else {
                    // no metadata available, fall back to VARCHAR
                    register.setArgument(statement, n, Types.VARCHAR, arguments[n - 1]);
                }
            } catch (Exception e) {
                // Any exception in the first attempt, including one from getParameterType, leads
                // to a retry with a generic type. If the last retry also throws, the exception
                // leaves the method and the later arguments stay unbound.
                try {
                    // 2000 for Types.JAVA_OBJECT
                    register.setArgument(statement, n, 2000, arguments[n - 1]);
                } catch (Exception e1) {
                    // 1111 for OTHER type
                    register.setArgument(statement, n, 1111, arguments[n - 1]);
                }
            }
        }
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, Integer limit, Integer fetchSize, String user)
            throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, limit, fetchSize, user);
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, Integer limit, Integer fetchSize,
            Integer queryTimeout, String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, limit, fetchSize, queryTimeout, user);
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, List<Integer> argumentType, Integer limit,
            Integer fetchSize, Integer queryTimeout, String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, argumentType, limit, fetchSize, queryTimeout, user);
    }

    @Override
    public ResultSetMetaData getQueryMetadata(String sql, String checkpointValue) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.getQueryMetadata(sql, checkpointValue);
    }
}
