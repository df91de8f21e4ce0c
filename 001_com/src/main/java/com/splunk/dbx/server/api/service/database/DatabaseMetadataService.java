/*
 * Contract for browsing a database's catalogs, schemas, tables and columns through a named
 * connection, for testing whether a connection works, and for describing the columns a SQL query
 * would return. Lookups by stored name that declare NotFoundException raise it for an unknown
 * connection.
 */
package com.splunk.dbx.server.api.service.database;

import com.splunk.dbx.connector.resultset.ColumnMetadata;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.server.api.model.Connection;
import com.splunk.dbx.server.api.model.ConnectionStatus;
import com.splunk.dbx.server.api.model.QueryMetadataResponse;

import java.util.List;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public interface DatabaseMetadataService {
    List<String> getCatalogMetadata(String connectionName);

    List<String> getSchemaMetadata(String connectionName, String catalog);

    List<String> getTableMetadata(String connectionName, String catalog, String schema);

    List<ColumnMetadata> getColumnMetadata(String connectionName, String catalog, String schema, String table);

    ConnectionStatus getConnectionStatus(String connectionName) throws NotFoundException;

    /**
     * Overload that tests a connection given as an API model rather than a stored name, so it
     * declares no NotFoundException.
     */
    ConnectionStatus getConnectionStatus(Connection connection);

    List<QueryMetadataResponse> getQueryMetadata(String connectionName, String sql, String value) throws NotFoundException;

}
