/*
 * Postgres variant: the result comes back as a cursor in out parameter 1, with the caller's
 * arguments bound after that slot.
 */
package com.splunk.dbx.connector.storedprocedure.impl;

import com.splunk.dbx.connector.connector.JdbcConnector;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class PostgresStoredProcedureExecutorImpl extends DefaultStoredProcedureExecutorImpl {

    public PostgresStoredProcedureExecutorImpl(JdbcConnector connector) {
        super(connector);
    }

    @Override
    public void registerParameters(CallableStatement statement, List<Object> arguments) throws SQLException {
        // Types.OTHER is the type under which the Postgres driver returns a refcursor.
        statement.registerOutParameter(1, Types.OTHER);
        register.registerArguments(statement, arguments, 1);
    }

    @Override
    public ResultSet retrieveResultSet(CallableStatement statement) throws SQLException {
        // Auto-commit is turned off before execution because a Postgres cursor is valid only
        // inside an open transaction, and a commit would close it.
        connector.setAutoCommit(false);
        statement.execute();
        return (ResultSet) statement.getObject(1);
    }

}
