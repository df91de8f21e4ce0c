/*
 * Supplies repositories of LookupConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class LookupConfRepositoryFactory extends ConfRepositoryFactory<LookupConf> {

    /**
     * The RequestScoped Service comes from this request, so lookups are stored with the caller's
     * rights.
     */
    @Inject
    public LookupConfRepositoryFactory(@RequestScoped Service service) {
        super(LookupConf.class, service);
    }
}
