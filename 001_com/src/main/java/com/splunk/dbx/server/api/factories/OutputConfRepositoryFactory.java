/*
 * Supplies repositories of OutputConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class OutputConfRepositoryFactory extends ConfRepositoryFactory<OutputConf> {

    /**
     * HK2 injects the RequestScoped Service, so every repository acts under the caller's session.
     */
    @Inject
    public OutputConfRepositoryFactory(@RequestScoped Service service) {
        super(OutputConf.class, service);
    }
}
