/*
 * Serves database metadata and connection checks by resolving a connection configuration, opening
 * a JdbcConnector from the connector factory for the one call and closing it with
 * try-with-resources. Stored connections are read from the connection repository with full
 * resolution. An unsaved connection from the API is mapped and resolved against the Splunk service
 * instead. Status checks go through getStatus, which temporarily installs a supplied SSL
 * certificate in the keystore, validates the connection, gathers product metadata and hands
 * unexpected failures to the status handler for a readable message.
 */
package com.splunk.dbx.server.api.service.database.impl;

import com.splunk.Service;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.connector.resultset.ColumnMetadata;
import com.splunk.dbx.crypto.KeyStoreCertificateManager;
import com.splunk.dbx.exception.NotAuthorizedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.repository.ConfResolutionContext;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.ConnectionMapper;
import com.splunk.dbx.server.api.model.Connection;
import com.splunk.dbx.server.api.model.ConnectionStatus;
import com.splunk.dbx.server.api.model.QueryMetadataResponse;
import com.splunk.dbx.server.api.service.database.DatabaseMetadataService;
import com.splunk.dbx.server.api.service.database.InvalidDatabaseConnectionStatusHandler;
import com.splunk.dbx.server.exception.DatabaseMetaFetchException;
import com.splunk.dbx.server.exception.InvalidConnectionException;

import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;

import lombok.extern.slf4j.Slf4j;

import org.mapstruct.ap.internal.util.Strings;

@Slf4j
public class DatabaseMetadataServiceImpl implements DatabaseMetadataService {

    @RequestScoped
    @Inject
    private ConfigurationRepository<ConnectionConf> connectionRepository;

    @RequestScoped
    @Inject
    private Service service;

    @Inject
    private ConnectionMapper mapper;

    @Inject
    private ConnectorFactory connectorFactory;

    @Inject
    private KeyStoreCertificateManager certificateManager;

    @Inject
    private InvalidDatabaseConnectionStatusHandler invalidDatabaseConnectionStatusHandler;

    @Override
    public List<String> getCatalogMetadata(String connectionName) {
        // getConnection runs inside the resource clause, so a missing connection's
        // NotFoundException is caught here too. Like any driver error, it is rethrown as
        // DatabaseMetaFetchException carrying the original message. The schema, table and column
        // lookups follow the same pattern.
        try (JdbcConnector connector = connectorFactory.create(getConnection(connectionName))) {
            log.debug("action=get_catalog_metadata connection={}", connectionName);
            return connector.getCatalogs();
        } catch (Exception e) {
            log.error("Unable to get catalogs metadata", e);
            throw new DatabaseMetaFetchException()
                    .withDetails(e.getLocalizedMessage());
        }
    }

    @Override
    public List<String> getSchemaMetadata(String connectionName, String catalog) {
        try (JdbcConnector connector = connectorFactory.create(getConnection(connectionName))) {
            log.debug("action=get_schema_metadata connection={} catalog={}", connectionName, catalog);
            return connector.getSchemas(catalog, null);
        } catch (Exception e) {
            log.error("Unable to get schemas metadata", e);
            throw new DatabaseMetaFetchException()
                    .withDetails(e.getLocalizedMessage());
        }
    }

    @Override
    public List<String> getTableMetadata(String connectionName, String catalog, String schema) {
        try (JdbcConnector connector = connectorFactory.create(getConnection(connectionName))) {
            log.debug("action=get_table_metadata connection={} catalog={} schema={}", connectionName, catalog, schema);
            return connector.getTables(catalog, schema, null);
        } catch (Exception e) {
            log.error("Unable to get tables metadata", e);
            throw new DatabaseMetaFetchException()
                    .withDetails(e.getLocalizedMessage());
        }
    }

    @Override
    public List<ColumnMetadata> getColumnMetadata(String connectionName, String catalog, String schema, String table) {
        try (JdbcConnector connector = connectorFactory.create(getConnection(connectionName))) {
            log.debug("action=get_column_metadata connection={} catalog={} schema={} table={}",
                    connectionName, catalog, schema, table);
            return connector.getColumns(catalog, schema, table, null);
        } catch (Exception e) {
            log.error("Unable to get columns metadata", e);
            throw new DatabaseMetaFetchException()
                    .withDetails(e.getLocalizedMessage());
        }
    }

    @Override
    public ConnectionStatus getConnectionStatus(String connectionName) throws NotFoundException {
        ConnectionConf connectionConf = getConnection(connectionName);
        connectionConf.setUseConnectionPool(false);
        return getStatus(connectionConf);
    }

    /**
     * Resolves with ResolutionOptions.ALL and throws NotFoundException naming the connection when
     * the repository has no entry. It is public though the interface does not declare it.
     */
    public ConnectionConf getConnection(String connectionName) throws NotFoundException {
        return connectionRepository.get(connectionName, ResolutionOptions.ALL)
                .orElseThrow(() -> new NotFoundException(connectionName, "connection"));
    }

    @Override
    public ConnectionStatus getConnectionStatus(Connection connection) {
        // The connection comes from the request rather than the repository. It is mapped to a conf
        // and resolved through ConfResolutionContext with an EntityBuilder over the Splunk
        // service, then checked with pooling off.
        ConnectionConf connectionConf = mapper.connectionToConnectionConf(connection);
        ConfResolutionContext<ConnectionConf> resolutionContext = new ConfResolutionContext<>(
                new EntityBuilder(service), ResolutionOptions.ALL, connectionConf);
        ConnectionConf conf = resolutionContext.transform();
        conf.setUseConnectionPool(false);
        return getStatus(conf);
    }

    @Override
    public List<QueryMetadataResponse> getQueryMetadata(String connectionName, String sql, String value) throws NotFoundException {
        log.debug("action=get_query_metadata sql={} connection={}", sql, connectionName);
        // Looked up before the try, so a missing connection surfaces as NotFoundException while
        // query or driver errors become DatabaseMetaFetchException.
        ConnectionConf connection = getConnection(connectionName);
        try (JdbcConnector connector = connectorFactory.create(connection)) {
            ResultSetMetaData resultSetMetaData = connector.getQueryMetadata(sql, value);
            List<QueryMetadataResponse> queryMetadataResponseList = new ArrayList<>();
            // JDBC column indexes start at 1 and run to getColumnCount inclusive. A query
            // selecting id and name yields two entries, each with the column label, type name and
            // java.sql.Types code.
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                queryMetadataResponseList.add(new QueryMetadataResponse(resultSetMetaData.getColumnLabel(i),
                        resultSetMetaData.getColumnTypeName(i), resultSetMetaData.getColumnType(i)));
            }
            return queryMetadataResponseList;
        } catch (Exception e) {
            log.error("Unable to get query metadata", e);
            throw new DatabaseMetaFetchException()
                    .withDetails(e.getLocalizedMessage());
        }
    }

    private ConnectionStatus getStatus(ConnectionConf connectionConf) {
        // A certificate not yet in the keystore is only added for the duration of the check
        boolean isCertificateInTheKeyStore = checkIfCertificateInTheKeyStore(connectionConf);
        // If the certificate is already present it is neither added nor removed, so a certificate
        // installed by other means survives the check.
        if (!isCertificateInTheKeyStore) {
            addCertificateToKeyStoreIfProvided(connectionConf);
        }
        // The connector is created after the certificate is in place; the finally block below runs
        // even when creation or validation fails.
        try (JdbcConnector connector = connectorFactory.create(connectionConf)) {
            boolean isConnectionValid = isConnectionValid(connector, connectionConf);
            ConnectionStatus status = new ConnectionStatus();
            // Only a valid connection gets its metadata read. An invalid one returns a status with
            // valid false and no metadata fields set by this method.
            if (isConnectionValid) {
                Map<String, String> meta = connector.getDatabaseMetaData();
                status.setValid(true);
                // Each field is read by a fixed key from the connector's metadata map; a missing
                // key gives null.
                status.setDbIdentifierDelimiter(meta.get("db_identifier_delimiter"));
                status.setDbCatalogSeparator(meta.get("db_catalog_separator"));
                status.setDbExtraNameChars(meta.get("db_extra_name_chars"));
                status.setDbProductVersion(meta.get("db_product_version"));
                status.setDbIdentifierQuoteString(meta.get("db_identifier_quote_string"));
                status.setDbProductName(meta.get("db_product_name"));
            } else {
                status.setValid(false);
            }
            log.debug("action=connection_status database={} status={}", connectionConf, status);
            return status;
        } catch (NotAuthorizedException e) {
            log.debug("action=Exception_in_validating_connection database={} exception={}",
                    connectionConf, e.getMessage());
            throw e;
        } catch (Exception exception) {
            log.error("action=error_in_validating_connection connection={}", connectionConf, exception);
            AuditLogger.error("unknown", exception);
            String message = invalidDatabaseConnectionStatusHandler.interpretException(exception);
            throw new InvalidConnectionException(connectionConf.getName()).withDetails(message);
        } finally {
            // Removal is tied to the earlier check, so only a certificate this call could have
            // added is deleted.
            if (!isCertificateInTheKeyStore) {
                deleteCertificateFromKeyStoreIfProvided(connectionConf);
            }
        }
    }

    /**
     * A keystore access failure aborts the status check with a WebApplicationException before any
     * connection is attempted.
     */
    private boolean checkIfCertificateInTheKeyStore(ConnectionConf connectionConf) {
        try {
            return certificateManager.isCertificateInTheKeyStore(connectionConf.getName());
        } catch (KeyStoreException e) {
            log.error("action=get_status name={} message=failed to check if certificate in the keystore",
                    connectionConf.getName());
            throw new WebApplicationException("Problem occurred while accessing keystore");
        }
    }

    private void deleteCertificateFromKeyStoreIfProvided(ConnectionConf connectionConf) {
        // Same condition as the add, SSL on and a non-empty certificate, so nothing is deleted for
        // a conf whose certificate would not have been added.
        if (connectionConf.isJdbcUseSSL() && !Strings.isEmpty(connectionConf.getCertificate())) {
            try {
                certificateManager.deleteCertificateFromKeyStore(connectionConf.getName());
            } catch (KeyStoreException e) {
                log.error("action=get_status name={} message=failed to delete certificate from keystore",
                        connectionConf.getName());
                throw new WebApplicationException("Problem occurred while adding certificate to keystore");
            }
        }
    }

    private void addCertificateToKeyStoreIfProvided(ConnectionConf connectionConf) {
        // Keystore and certificate-parsing failures become separate WebApplicationException
        // messages; either one stops the check before a connector is created.
        if (connectionConf.isJdbcUseSSL() && !Strings.isEmpty(connectionConf.getCertificate())) {
            try {
                certificateManager.addCertificateToKeyStore(connectionConf.getName(), connectionConf.getCertificate());
            } catch (KeyStoreException e) {
                log.error("action=get_status name={} message=failed to add certificate to keystore",
                        connectionConf.getName());
                throw new WebApplicationException("Problem occurred while adding certificate to keystore");
            } catch (CertificateException e) {
                throw new WebApplicationException("Problem occurred while parsing certificate");
            }
        }
    }

    private boolean isConnectionValid(JdbcConnector connector, ConnectionConf connectionConf) throws SQLException {
        // The conf's test query and the fixed value 60 go to the connector's isValid; a
        // SQLException here is caught by getStatus.
        String testQuery = connectionConf.getTestQuery();
        return connector.isValid(60, testQuery);
    }
}
