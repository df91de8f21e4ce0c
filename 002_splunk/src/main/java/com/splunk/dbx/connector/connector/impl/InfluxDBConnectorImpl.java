/*
 * Adapts the generic JDBC connector for InfluxDB. Validation uses only the driver's isValid and
 * schema and catalog lists are always empty. Query metadata comes from running the query for a
 * single row, and one leading underscore is stripped from each header.
 */
package com.splunk.dbx.connector.connector.impl;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class InfluxDBConnectorImpl extends JdbcConnectorImpl {

    public InfluxDBConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public boolean isValid(int timeout, String testQuery) throws SQLException {
        return connection.isValid(timeout);
    }

    @Override
    public ResultSetMetaData getQueryMetadata(String sql, String checkpointValue) throws SQLException {
        // With no checkpoint, the query runs with no arguments, limit 1 and fetch size 1, just to
        // read its column metadata.
        if (StringUtils.isEmpty(checkpointValue)) {
            return this.executeQuery(sql, new ArrayList<>(), 1, 1, null)
                    .getMetaData();
        }
        // Turns '>' followed by one or more spaces and '?' into '>= ?', so 'time > ?' becomes
        // 'time >= ?' and a row equal to the checkpoint can still match. '>?' with no space is
        // left as is.
        sql = sql.replaceAll(">\\s+\\?", ">= ?");
        return this
                .executeQuery(sql, Collections.singletonList(checkpointValue), 1, 1, null)
                .getMetaData();
    }

    @Override
    public List<String> getSchemas(String catalog, String schemaPattern) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public List<String> getCatalogs() throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public List<String> processHeaders(List<String> headers) {
        // Removes one leading underscore per header, so '_time' becomes 'time' and '__x' becomes
        // '_x'.
        return headers.stream().map(t -> t.startsWith("_") ? t.substring(1) : t).collect(Collectors.toList());
    }
}
