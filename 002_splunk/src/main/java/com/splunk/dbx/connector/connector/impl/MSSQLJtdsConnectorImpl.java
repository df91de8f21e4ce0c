/*
 * Adapts the bracket-quoting connector for a driver where schema lookups ignore catalog and
 * pattern, string call arguments are bound with fallback SQL types, and validation always runs a
 * test query.
 */
package com.splunk.dbx.connector.connector.impl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQLJtdsConnectorImpl extends MSSQLConnectorImpl {

    private static final Logger logger = LoggerFactory.getLogger(MSSQLJtdsConnectorImpl.class);

    public MSSQLJtdsConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<String> getSchemas(final String catalog, final String schemaPattern) throws SQLException {
        // Catalog and pattern are ignored; every schema the driver reports is returned.
        return getSchemas();
    }

    @Override
    public void registerArguments(CallableStatement statement, String[] arguments) throws SQLException {

        // Each argument tries VARCHAR, then JAVA_OBJECT, then OTHER, and only a failure of the
        // last type propagates; unlike the base, a null array throws NullPointerException.
        for (int n = 1; n <= arguments.length; n++) {
            try {
                register.setArgument(statement, n, Types.VARCHAR, arguments[n - 1]);
            } catch (Exception e) {
                try {
                    register.setArgument(statement, n, Types.JAVA_OBJECT, arguments[n - 1]);
                } catch (Exception e1) {
                    register.setArgument(statement, n, Types.OTHER, arguments[n - 1]);
                }
            }
        }
    }

    @Override
    public boolean isValid(int timeout, String testQuery) throws SQLException {

        if (testQuery == null) {
            logger.warn("action=validating_connection_with_default_test_query");
            // With this default, validation never falls back to the driver's own isValid check.
            testQuery = "SELECT 1";
        }

        return super.isValid(timeout, testQuery);
    }
}
