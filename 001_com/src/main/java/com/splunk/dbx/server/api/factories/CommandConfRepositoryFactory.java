/*
 * Supplies repositories of CommandConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.CommandConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class CommandConfRepositoryFactory extends ConfRepositoryFactory<CommandConf> {

    /**
     * The RequestScoped Service comes from the current request, so repositories act with the
     * caller's rights.
     */
    @Inject
    public CommandConfRepositoryFactory(@RequestScoped Service service) {
        super(CommandConf.class, service);
    }
}
