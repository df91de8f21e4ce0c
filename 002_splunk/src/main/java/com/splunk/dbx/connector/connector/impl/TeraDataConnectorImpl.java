/*
 * Overrides catalog and schema listing for Teradata: catalogs come back empty, and the schema
 * lookup ignores its filters.
 */
package com.splunk.dbx.connector.connector.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class TeraDataConnectorImpl extends JdbcConnectorImpl {

    public TeraDataConnectorImpl(Connection connection) {
        super(connection);
    }

    /**
     * Returns an empty list of catalogs for a valid connection.
     */
    @Override
    public List<String> getCatalogs() throws SQLException {
        // isValid waits at most 30 seconds; an invalid connection throws instead of returning the
        // empty list.
        if (connection.isValid(30)) {
            return Collections.emptyList();
        }

        throw new SQLException("An invalid connection occurs.");
    }

    @Override
    public List<String> getSchemas(String catalog, String schemaPattern) throws SQLException {
        return getSchemas();
    }
}
