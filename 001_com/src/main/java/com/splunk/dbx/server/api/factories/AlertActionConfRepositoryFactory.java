/*
 * Supplies repositories of AlertActionConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.AlertActionConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class AlertActionConfRepositoryFactory extends ConfRepositoryFactory<AlertActionConf> {

    /**
     * HK2 fills in the RequestScoped Service, so each repository works under the caller's own
     * session.
     */
    @Inject
    public AlertActionConfRepositoryFactory(@RequestScoped Service service) {
        super(AlertActionConf.class, service);
    }
}
