/*
 * Supplies repositories of JdbcAddonsConf, each built by the base factory on the calling user's
 * Service.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.JdbcAddonsConf;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

public class JdbcAddonsConfRepositoryFactory extends ConfRepositoryFactory<JdbcAddonsConf> {

    /**
     * HK2 injects the RequestScoped Service, so add-on stanzas are read with the caller's session.
     */
    @Inject
    public JdbcAddonsConfRepositoryFactory(@RequestScoped Service service) {
        super(JdbcAddonsConf.class, service);
    }
}
