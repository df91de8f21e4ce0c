/*
 * Supplies repositories of ConnectionTypeConf, each built by the base factory on the calling
 * user's Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.ConnectionTypeConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class ConnectionTypeConfRepositoryFactory extends ConfRepositoryFactory<ConnectionTypeConf> {

    /**
     * The RequestScoped Service is the caller's session, so connection types are read with that
     * user's rights.
     */
    @Inject
    public ConnectionTypeConfRepositoryFactory(@RequestScoped Service service) {
        super(ConnectionTypeConf.class, service);
    }
}
