/*
 * Strips a trailing semicolon from SQL before every query or metadata call, reports no catalogs,
 * and supplies its own stored procedure executor. Because the base five-argument executeQuery and
 * the typed fallback dispatch to the overridden six-argument overload, a statement can pass
 * through removeTailingSemicolon twice, e.g. "SELECT 1;;" reaches the driver as "SELECT 1".
 */
package com.splunk.dbx.connector.connector.impl;

import com.splunk.dbx.connector.storedprocedure.StoredProcedureExecutor;
import com.splunk.dbx.connector.storedprocedure.impl.OracleStoredProcedureExecutorImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class OracleConnectorImpl extends JdbcConnectorImpl {

    public OracleConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<String> getCatalogs() throws SQLException {

        // Catalogs are never listed: a connection that answers within 30 seconds gets an empty
        // list, otherwise an SQLException is thrown.
        if (connection.isValid(30)) {
            return Collections.emptyList();
        }

        throw new SQLException("An invalid connection occurs.");
    }

    @Override
    public ResultSet executeQuery(String sql,
                                  List<Object> arguments,
                                  Integer limit,
                                  Integer fetchSize,
                                  String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, limit, fetchSize, user);
    }

    @Override
    public ResultSet executeQuery(String sql,
                                  List<Object> arguments,
                                  Integer limit,
                                  Integer fetchSize,
                                  Integer queryTimeout,
                                  String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, limit, fetchSize, queryTimeout, user);
    }

    @Override
    public ResultSet executeQuery(String sql,
                                  List<Object> arguments,
                                  List<Integer> argumentType,
                                  Integer limit,
                                  Integer fetchSize,
                                  Integer queryTimeout,
                                  String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, argumentType, limit, fetchSize, queryTimeout, user);
    }

    @Override
    public ResultSetMetaData getQueryMetadata(final String sql, final String checkpointValue) throws SQLException {
        String newSql = removeTailingSemicolon(sql);
        // The stripped SQL goes to the base, which prepares it without a timeout and ignores the
        // checkpoint value.
        return super.getQueryMetadata(newSql, checkpointValue);
    }

    @Override
    public StoredProcedureExecutor getStoredProcedureExecutor() {
        // Procedure calls go through OracleStoredProcedureExecutorImpl bound to this connector
        // instead of the default executor.
        return new OracleStoredProcedureExecutorImpl(this);
    }
}
