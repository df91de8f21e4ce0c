/*
 * Supplies repositories of InputTemplateConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class InputTemplateConfRepositoryFactory extends ConfRepositoryFactory<InputTemplateConf> {

    /**
     * The RequestScoped Service is the caller's session, so templates are read with that user's
     * permissions.
     */
    @Inject
    public InputTemplateConfRepositoryFactory(@RequestScoped Service service) {
        super(InputTemplateConf.class, service);
    }
}
