package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;

import org.glassfish.hk2.api.Factory;

/**
 * A repository of one conf type on the calling user's Service; its subclasses are the
 * request-scoped conf repositories that DbxBinder binds.
 */
public abstract class ConfRepositoryFactory<T extends DotConfBase> implements Factory<ConfigurationRepository<T>> {

    private final Class<T> confClass;
    protected final Service service;

    protected ConfRepositoryFactory(Class<T> confClass, Service service) {
        this.confClass = confClass;
        this.service = service;
    }

    @Override
    public ConfigurationRepository<T> provide() {
        return new DefaultConfigurationRepository<>(confClass, service);
    }

    @Override
    public void dispose(ConfigurationRepository<T> repository) {
    }
}
