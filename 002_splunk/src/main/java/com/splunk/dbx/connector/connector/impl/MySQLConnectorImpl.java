/*
 * Adjusts the base connector to wrap output column names in backticks and to give every statement
 * the base configures a fixed fetch size of Integer.MIN_VALUE.
 */
package com.splunk.dbx.connector.connector.impl;

import com.splunk.dbx.model.conf.Mapping;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLConnectorImpl extends JdbcConnectorImpl{
    private final static Logger logger = LoggerFactory.getLogger(MySQLConnectorImpl.class);
    public MySQLConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<Mapping> quoteColumnNames(List<Mapping> mappings) {

        for (Mapping mapping : mappings) {
            // Stops at the first name already starting with a backtick, leaving it and later names
            // as they are, e.g. [a, `b`, c] becomes [`a`, `b`, c].
            if (mapping.getOutput().startsWith("`")) {
                break;
            }

            mapping.setOutput(String.format("`%s`", mapping.getOutput()));
        }

        return mappings;
    }

    /**
     * Always uses Integer.MIN_VALUE as the fetch size for MySQL.
     */
    @Override
    protected int getFetchSize(int fetchSize, int maxRows) {
        // The requested size, the row limit and the base's 10000 cap are all ignored.
        logger.debug("action=get_fetch_size_for_mysql fetch_size=Integer_MIN_VALUE");
        return Integer.MIN_VALUE;
    }
}
