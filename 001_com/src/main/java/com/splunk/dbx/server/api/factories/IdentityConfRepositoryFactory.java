package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.IdentityRepository;
import com.splunk.dbx.server.annotation.RequestScoped;

import javax.inject.Inject;

import org.glassfish.hk2.api.Factory;

/**
 * An IdentityRepository, which encrypts an identity's secrets before they are written.
 */
public class IdentityConfRepositoryFactory implements Factory<ConfigurationRepository<IdentityConf>> {

    private final Service service;

    @Inject
    public IdentityConfRepositoryFactory(@RequestScoped Service service) {
        this.service = service;
    }

    @Override
    public ConfigurationRepository<IdentityConf> provide() {
        return new IdentityRepository(service);
    }

    @Override
    public void dispose(ConfigurationRepository<IdentityConf> repository) {
    }
}
