/*
 * Supplies repositories of OutputModularInputConf, each built by the base factory on the calling
 * user's Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.OutputModularInputConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class DbOutputConfRepositoryFactory extends ConfRepositoryFactory<OutputModularInputConf> {

    /**
     * The RequestScoped Service carries the caller's session, so output stanzas are handled with
     * that user's rights.
     */
    @Inject
    public DbOutputConfRepositoryFactory(@RequestScoped Service service) {
        super(OutputModularInputConf.class, service);
    }
}
