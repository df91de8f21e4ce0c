/*
 * Adapts the generic JDBC connector for Informix. Schemas are not listed. Column metadata is built
 * by turning each row of DatabaseMetaData.getColumns into a map keyed by column label, then
 * letting Jackson convert that map into a ColumnMetadata.
 */
package com.splunk.dbx.connector.connector.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.splunk.dbx.connector.resultset.ColumnMetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InformixConnectorImpl extends JdbcConnectorImpl {

    public InformixConnectorImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<String> getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The connection gets up to 30 seconds to answer isValid. If it does, the schema list is
        // empty; otherwise an SQLException is thrown.
        if (connection.isValid(30)) {
            return Collections.emptyList();
        } else {
            throw new SQLException("An invalid connection occurs.");
        }
    }

    @Override
    public List<ColumnMetadata> getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        DatabaseMetaData meta = this.connection.getMetaData();
        ResultSet rs = meta.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        // The result set is handed to addCloseable rather than closed in this method.
        this.addCloseable(rs);
        ResultSetMetaData resultSetMetaData = rs.getMetaData();

        // Unwrapping single-element arrays is switched off, so an array value is not collapsed
        // into a single-valued field.
        ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);
        Map<String, Object> map = Maps.newHashMap();
        List<ColumnMetadata> result = new ArrayList<>();
        while (rs.next()) {
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                // Keys are upper-cased labels, so 'column_name' and 'COLUMN_NAME' both become
                // 'COLUMN_NAME'. One map is reused and cleared after convertValue has built that
                // row's object; with no rows, the list comes back empty.
                map.put(resultSetMetaData.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            result.add(om.convertValue(map, ColumnMetadata.class));
            map.clear();
        }

        return result;
    }
}
