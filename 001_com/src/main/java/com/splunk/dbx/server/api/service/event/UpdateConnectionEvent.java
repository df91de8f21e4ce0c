/*
 * Immutable event carrying an updated connection configuration, set once in the constructor even
 * though the getter is declared first.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.ConnectionConf;

public class UpdateConnectionEvent {
    private final ConnectionConf connectionConf;

    public ConnectionConf getConnectionConf() {
        return connectionConf;
    }

    public UpdateConnectionEvent(ConnectionConf connectionConf) {
        this.connectionConf = connectionConf;
    }
}
