/*
 * Serves connection type configurations for reading only. ConnectionTypeConf records come from a
 * request-scoped repository and are turned into ConnectionType API models by the mapper. list
 * keeps only the records that loaded successfully (the right side of Try.split). getConfErrors
 * returns the failures (the left side) of a load made with ResolutionOptions.ALL. Create, update
 * and delete are rejected.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.ConnectionTypeConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.ConnectionTypeMapper;
import com.splunk.dbx.server.api.model.ConnectionType;
import com.splunk.dbx.server.api.service.conf.ConnectionTypeService;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ConnectionTypeService} interface.
 *
 */
public class ConnectionTypeServiceImpl implements ConnectionTypeService {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionTypeServiceImpl.class);

    /**
     * Request-scoped, so each request works against its own repository instance.
     */
    @Inject
    @RequestScoped
    private ConfigurationRepository<ConnectionTypeConf> repository;

    @Inject
    private ConnectionTypeMapper mapper;

    @Override
    public List<ConnectionType> list() {
        logger.debug("action=get_dbx_connection_types");
        // Entries that failed to load are dropped silently here; getConfErrors is where they
        // surface.
        return Try.split(repository.all()).getRight().stream()
                .map(mapper::connectionTypeConfToConnectionType)
                .collect(Collectors.toList());
    }

    @Override
    public ConnectionType get(String name) throws NotFoundException {
        logger.debug("action=get_dbx_connection_type_by_name");
        // An unknown name yields NotFoundException rather than null.
        return repository.get(name)
                .map(mapper::connectionTypeConfToConnectionType)
                .orElseThrow(() -> new NotFoundException(name, "connection type"));
    }

    @Override
    public ConnectionType create(ConnectionType dbxInput) {
        // Connection types cannot be created, deleted or updated through this service; each of
        // these calls throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionType update(String name, ConnectionType connectionType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Exception> getConfErrors() {
        // Loads every entry with ResolutionOptions.ALL and returns only the exceptions, in the
        // order Try.split yields them.
        return Try.split(repository.all(ResolutionOptions.ALL)).getLeft();
    }

}
