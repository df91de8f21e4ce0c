/*
 * Supplies the request's repository of IdentityConf on the caller's Service, but replaces the base
 * factory's generic repository with IdentityRepository.
 */
package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.IdentityRepository;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

/**
 * An IdentityRepository, which encrypts an identity's secrets before they are written.
 */
public class IdentityConfRepositoryFactory extends ConfRepositoryFactory<IdentityConf> {

    /**
     * The IdentityConf class passed to the base constructor is never read, because the overriding
     * provide builds its repository from the service alone.
     */
    @Inject
    public IdentityConfRepositoryFactory(@RequestScoped Service service) {
        super(IdentityConf.class, service);
    }

    /**
     * Each lookup gets a new IdentityRepository bound to this request's Service, and none of them
     * is shared between requests.
     */
    @Override
    public ConfigurationRepository<IdentityConf> provide() {
        return new IdentityRepository(service);
    }
}
