/*
 * Supplies repositories of InputModularInputConf, each built by the base factory on the calling
 * user's Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.InputModularInputConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class DbInputConfRepositoryFactory extends ConfRepositoryFactory<InputModularInputConf> {

    /**
     * The RequestScoped Service carries the caller's session, so input stanzas are handled with
     * that user's rights.
     */
    @Inject
    public DbInputConfRepositoryFactory(@RequestScoped Service service) {
        super(InputModularInputConf.class, service);
    }
}
