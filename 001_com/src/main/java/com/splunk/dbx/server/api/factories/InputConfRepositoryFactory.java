/*
 * Supplies repositories of InputConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class InputConfRepositoryFactory extends ConfRepositoryFactory<InputConf> {

    /**
     * HK2 injects the RequestScoped Service, so each repository reads and writes with the caller's
     * session.
     */
    @Inject
    public InputConfRepositoryFactory(@RequestScoped Service service) {
        super(InputConf.class, service);
    }
}
