/*
 * Adapts the base connector to wrap output column names in double quotes and to prepare calls
 * without the base's brace handling.
 */
package com.splunk.dbx.connector.connector.impl;

import com.splunk.dbx.model.conf.Mapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SnowflakeConnectorImpl extends JdbcConnectorImpl {
    private static final String QUOTE = "\"";

    public SnowflakeConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<Mapping> quoteColumnNames(List<Mapping> mappings) {

        for (Mapping mapping : mappings) {
            // Names already quoted are skipped; the remaining names are still quoted.
            if (mapping.getOutput().startsWith(QUOTE)) {
                continue;
            }

            mapping.setOutput(QUOTE + mapping.getOutput() + QUOTE);
        }

        return mappings;
    }

    @Override
    public CallableStatement prepareCall(String sql, Integer limit, Integer fetchSize, Integer queryTimeout) throws SQLException {
        
        // Only a single trailing semicolon is removed from the whole string, so calls need no { }
        // wrapper, unlike the base prepareCall, e.g. "CALL p(?);" becomes "CALL p(?)".
        sql = removeTailingSemicolon(sql);

        CallableStatement statement = connection.prepareCall(sql);
        addCloseable(statement);
        if (queryTimeout != null) {
            statement.setQueryTimeout(queryTimeout);
        }
        if (limit != null) {
            statement.setMaxRows(limit);
        }
        if (fetchSize != null){
            // Reads back the max rows just set, so the fetch size is clamped to the row limit as
            // in the base.
            statement.setFetchSize(getFetchSize(fetchSize,statement.getMaxRows()));
        }

        return statement;           
    }
}
