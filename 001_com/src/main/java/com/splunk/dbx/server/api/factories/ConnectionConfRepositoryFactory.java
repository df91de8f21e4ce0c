/*
 * Supplies repositories of ConnectionConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class ConnectionConfRepositoryFactory extends ConfRepositoryFactory<ConnectionConf> {

    /**
     * HK2 injects the RequestScoped Service, so stored connections are read and written with the
     * caller's session.
     */
    @Inject
    public ConnectionConfRepositoryFactory(@RequestScoped Service service) {
        super(ConnectionConf.class, service);
    }
}
