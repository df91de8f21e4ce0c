/*
 * Immutable event carrying the connection configuration being deleted; unlike the identity events,
 * it has no shared base type.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.ConnectionConf;

public class DeleteConnectionEvent {
    private final ConnectionConf connection;

    public DeleteConnectionEvent(ConnectionConf connection) {
        this.connection = connection;
    }

    public ConnectionConf getConnectionConf() {
        return this.connection;
    }
}
