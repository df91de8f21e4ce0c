/*
 * Supplies repositories of CurrentContext, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.CurrentContext;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class CurrentContextRepositoryFactory extends ConfRepositoryFactory<CurrentContext> {

    /**
     * HK2 supplies the RequestScoped Service, so the repository reads and writes under the
     * caller's session.
     */
    @Inject
    public CurrentContextRepositoryFactory(@RequestScoped Service service) {
        super(CurrentContext.class, service);
    }
}
