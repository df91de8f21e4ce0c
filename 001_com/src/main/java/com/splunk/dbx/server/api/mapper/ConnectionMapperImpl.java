/*
 * Copies a connection between the stored conf and the API model field by field, in both
 * directions, and returns null for null input. Both methods copy the same set of fields.
 * Connection properties go into a fresh Properties object, so the source and the result never
 * share one map.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.server.api.model.Connection;

import java.util.Properties;

/**
 * The settings that ConnectionConf takes from its connection type (URL formats, driver class,
 * pool sizes, test query) are not mapped; they are resolved when the conf is read.
 */
public class ConnectionMapperImpl
    implements ConnectionMapper
{

    @Override
    public Connection connectionConfToConnection(ConnectionConf conf) {
        // A null conf gives back null rather than an empty Connection, so callers must check the
        // result before using it.
        if ( conf == null ) {
            return null;
        }

        Connection connection = new Connection();

        connection.setName( conf.getName() );
        connection.setConnectionType( conf.getConnectionType() );
        connection.setDefaultDatabase( conf.getDefaultDatabase() );
        connection.setHost( conf.getHost() );
        connection.setPort( conf.getPort() );
        connection.setIdentityName( conf.getIdentityName() );
        connection.setJdbcUrl( conf.getJdbcUrl() );
        // The conf's boolean flags are read with is-getters and copied over as they are, with no
        // defaulting in this direction.
        connection.setJdbcUseSSL( conf.isJdbcUseSSL() );
        connection.setCertificate( conf.getCertificate() );
        connection.setReadonly( conf.isReadonly() );
        connection.setUseConnectionPool( conf.isUseConnectionPool() );
        connection.setFetchSize( conf.getFetchSize() );
        connection.setDisabled( conf.isDisabled() );
        connection.setInformixServer( conf.getInformixServer() );
        connection.setOrg( conf.getOrg() );
        connection.setLocalTimezoneConversionEnabled( conf.getLocalTimezoneConversionEnabled() );
        connection.setAcl( conf.getAcl() );
        connection.setTimezone( conf.getTimezone() );
        // A null properties map leaves the Connection's field unset. Otherwise putAll copies every
        // entry into a new Properties, so later edits on the returned Connection do not reach the
        // conf.
        Properties properties = conf.getConnectionProperties();
        if ( properties != null ) {
            Properties properties1 = new Properties();
            properties1.putAll( properties );
            connection.setConnectionProperties( properties1 );
        }

        return connection;
    }

    @Override
    public ConnectionConf connectionToConnectionConf(Connection connection) {
        // A null Connection gives back null, so a missing request body yields no conf at all.
        if ( connection == null ) {
            return null;
        }

        ConnectionConf connectionConf = new ConnectionConf();

        connectionConf.setName( connection.getName() );
        connectionConf.setConnectionType( connection.getConnectionType() );
        connectionConf.setDefaultDatabase( connection.getDefaultDatabase() );
        connectionConf.setHost( connection.getHost() );
        connectionConf.setPort( connection.getPort() );
        connectionConf.setIdentityName( connection.getIdentityName() );
        connectionConf.setJdbcUrl( connection.getJdbcUrl() );
        connectionConf.setJdbcUseSSL( connection.isJdbcUseSSL() );
        connectionConf.setCertificate( connection.getCertificate() );
        connectionConf.setReadonly( connection.isReadonly() );
        // Connection holds this flag as a nullable wrapper. A null skips the setter and keeps
        // whatever the new ConnectionConf started with, so a request that leaves useConnectionPool
        // out does not overwrite the conf's own value.
        if ( connection.getUseConnectionPool() != null ) {
            connectionConf.setUseConnectionPool( connection.getUseConnectionPool() );
        }
        connectionConf.setFetchSize( connection.getFetchSize() );
        // The same rule applies here: an absent disabled flag keeps the conf's starting value
        // rather than being set to null.
        if ( connection.getDisabled() != null ) {
            connectionConf.setDisabled( connection.getDisabled() );
        }
        connectionConf.setInformixServer( connection.getInformixServer() );
        connectionConf.setOrg( connection.getOrg() );
        // A missing value leaves the conf's own setting in place instead of being copied as null.
        if ( connection.getLocalTimezoneConversionEnabled() != null ) {
            connectionConf.setLocalTimezoneConversionEnabled( connection.getLocalTimezoneConversionEnabled() );
        }
        connectionConf.setAcl( connection.getAcl() );
        connectionConf.setTimezone( connection.getTimezone() );
        // The properties are copied into a new object here too, so the stored conf never holds the
        // request's Properties instance.
        Properties properties = connection.getConnectionProperties();
        if ( properties != null ) {
            Properties properties1 = new Properties();
            properties1.putAll( properties );
            connectionConf.setConnectionProperties( properties1 );
        }

        return connectionConf;
    }
}
