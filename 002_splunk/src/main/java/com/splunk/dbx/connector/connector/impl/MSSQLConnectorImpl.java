/*
 * Specializes the base connector for a driver whose schema lookup and column quoting use square
 * brackets: catalogs are bracketed for drivers older than major version 7, and output column names
 * are wrapped in [].
 */
package com.splunk.dbx.connector.connector.impl;

import com.splunk.dbx.model.conf.Mapping;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class MSSQLConnectorImpl extends JdbcConnectorImpl {
    public MSSQLConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<String> getSchemas(final String catalog, final String schemaPattern) throws SQLException {
        // When the version cannot be read, getDriverMajorVersion returns 4, so the catalog is
        // bracketed, e.g. sales becomes [sales].
        if (getDriverMajorVersion() >= 7) {
            return super.getSchemas(String.format("%s", catalog), schemaPattern);
        } else {
            return super.getSchemas(String.format("[%s]", catalog), schemaPattern);
        }
    }

    @Override
    public List<Mapping> quoteColumnNames(List<Mapping> mappings) {

        // Wraps names in place and stops at the first one already starting with [, leaving it and
        // all later names unchanged.
        for (Mapping mapping : mappings) {
            if (mapping.getOutput().startsWith("[")) {
                break;
            }

            mapping.setOutput(String.format("[%s]", mapping.getOutput()));
        }

        return mappings;
    }

    private int getDriverMajorVersion() {
        try {
            return connection.getMetaData().getDriverMajorVersion();
        } catch (SQLException ex) {
            //Silent
        }
        return 4;
    }
}
