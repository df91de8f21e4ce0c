/*
 * Keeps all base connector behavior and only swaps in PostgresStoredProcedureExecutorImpl, bound
 * to this connector, for stored procedure calls.
 */
package com.splunk.dbx.connector.connector.impl;

import com.splunk.dbx.connector.storedprocedure.StoredProcedureExecutor;
import com.splunk.dbx.connector.storedprocedure.impl.PostgresStoredProcedureExecutorImpl;

import java.sql.Connection;

public class PostgresConnectorImpl extends JdbcConnectorImpl {
    public PostgresConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public StoredProcedureExecutor getStoredProcedureExecutor() {
        return new PostgresStoredProcedureExecutorImpl(this);
    }
}
