/*
 * Builds the API's ConnectionType from a stored ConnectionTypeConf by copying each field one to
 * one. The mapping runs in this direction only, because no method turns a ConnectionType back into
 * a conf.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.ConnectionTypeConf;
import com.splunk.dbx.server.api.model.ConnectionType;

public class ConnectionTypeMapperImpl
    implements ConnectionTypeMapper
{

    @Override
    public ConnectionType connectionTypeConfToConnectionType(ConnectionTypeConf conf) {
        // A null conf gives back null, with no ConnectionType built.
        if ( conf == null ) {
            return null;
        }

        ConnectionType connectionType = new ConnectionType();

        connectionType.setName( conf.getName() );
        connectionType.setDisplayName( conf.getDisplayName() );
        connectionType.setJdbcDriverClass( conf.getJdbcDriverClass() );
        connectionType.setJdbcUrlSSLFormat( conf.getJdbcUrlSSLFormat() );
        connectionType.setJdbcUrlFormat( conf.getJdbcUrlFormat() );
        connectionType.setPort( conf.getPort() );
        connectionType.setDefaultDatabase( conf.getDefaultDatabase() );
        connectionType.setServiceClass( conf.getServiceClass() );
        // supportedVersions is assigned without a copy, so both objects refer to the same value.
        connectionType.setSupportedVersions( conf.getSupportedVersions() );
        // The conf's flag is read with isUseConnectionPool and set as is.
        connectionType.setUseConnectionPool( conf.isUseConnectionPool() );

        return connectionType;
    }
}
