/*
 * Adapts the generic JDBC connector for DB2. Catalogs are not listed, and each overridden query
 * and metadata method passes its SQL through removeTailingSemicolon before delegating to the
 * parent.
 */
package com.splunk.dbx.connector.connector.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class DB2ConnectorImpl extends JdbcConnectorImpl {

    public DB2ConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<String> getCatalogs() throws SQLException {
        // isValid takes seconds, so the connection has up to 30 seconds to answer. A live
        // connection gives an empty catalog list and a dead one an SQLException.
        if (connection.isValid(30)) {
            return Collections.emptyList();
        } else {
            throw new SQLException("An invalid connection occurs.");
        }
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, Integer limit, Integer fetchSize, String user) throws SQLException {
        // The SQL is changed here, before the parent builds the statement; the other two
        // executeQuery overloads and getQueryMetadata do the same.
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, limit, fetchSize, user);
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, Integer limit, Integer fetchSize, Integer queryTimeout, String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, limit, fetchSize, queryTimeout, user);
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, List<Integer> argumentType, Integer limit, Integer fetchSize, Integer queryTimeout, String user) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.executeQuery(sql, arguments, argumentType, limit, fetchSize, queryTimeout, user);
    }

    @Override
    public ResultSetMetaData getQueryMetadata(String sql, String checkpointValue) throws SQLException {
        sql = removeTailingSemicolon(sql);
        return super.getQueryMetadata(sql, checkpointValue);
    }
}
