/*
 * Runs a stored procedure through the connector. It prepares the call, binds the arguments,
 * executes, and records the outcome in the audit log. The two protected steps, registerParameters
 * and retrieveResultSet, are the hooks that the Oracle and Postgres subclasses override to read
 * the result through an out parameter.
 */
package com.splunk.dbx.connector.storedprocedure.impl;

import com.splunk.dbx.connector.argument.ArgumentRegister;
import com.splunk.dbx.connector.argument.impl.DefaultArgumentRegisterImpl;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.connector.storedprocedure.StoredProcedureExecutor;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

public class DefaultStoredProcedureExecutorImpl implements StoredProcedureExecutor {

    JdbcConnector connector;

    ArgumentRegister register = new DefaultArgumentRegisterImpl();

    public DefaultStoredProcedureExecutorImpl(JdbcConnector connector) {
        this.connector = connector;
    }

    @Override
    public Optional<ResultSet> executeStoredProcedure(String sql, List<Object> arguments, Integer limit, Integer fetchSize, Integer queryTimeout) throws SQLException {
        try {
            // The limit, fetch size and timeout are passed to the connector, which builds the
            // statement with them.
            CallableStatement statement = connector.prepareCall(sql, limit, fetchSize, queryTimeout);

            registerParameters(statement, arguments);

            ResultSet rs = retrieveResultSet(statement);
            // The result set is added to the connector's closeables before it is returned to the
            // caller.
            connector.addCloseable(rs);

            AuditLogger.success(sql);
            return Optional.ofNullable(rs);
        } catch (Exception e) {
            AuditLogger.error(sql, e);
            throw e;
        }
    }

    public void registerParameters(CallableStatement statement, List<Object> arguments) throws SQLException {
        register.registerArguments(statement, arguments);
    }

    public ResultSet retrieveResultSet(CallableStatement statement) throws SQLException {
        statement.execute();
        return statement.getResultSet();
    }
}
