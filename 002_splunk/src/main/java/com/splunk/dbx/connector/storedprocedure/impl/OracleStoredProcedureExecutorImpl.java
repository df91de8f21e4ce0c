/*
 * Oracle variant: the procedure's result comes back as a cursor in out parameter 1, not as an
 * ordinary result set. The caller's arguments are bound after that slot.
 */
package com.splunk.dbx.connector.storedprocedure.impl;

import com.splunk.dbx.connector.connector.JdbcConnector;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class OracleStoredProcedureExecutorImpl extends DefaultStoredProcedureExecutorImpl {

    public OracleStoredProcedureExecutorImpl(JdbcConnector connector) {
        super(connector);
    }

    @Override
    public void registerParameters(CallableStatement statement, List<Object> arguments) throws SQLException {
        // -10 is Oracle's cursor type code
        statement.registerOutParameter(1, -10);
        // The extra value 1 tells the register that slot 1 is already taken by the cursor.
        register.registerArguments(statement, arguments, 1);
    }

    @Override
    public ResultSet retrieveResultSet(CallableStatement statement) throws SQLException {
        statement.execute();
        // The result is read from the cursor out parameter rather than from getResultSet.
        return (ResultSet) statement.getObject(1);
    }

}
