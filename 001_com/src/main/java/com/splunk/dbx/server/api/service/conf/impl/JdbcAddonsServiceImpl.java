/*
 * Lists the JDBC add-on confs that declare a given connection type, mapped to the API model,
 * skipping stanzas that fail to load.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.model.conf.JdbcAddonsConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.JdbcAddonsMapper;
import com.splunk.dbx.server.api.model.JdbcAddons;
import com.splunk.dbx.server.api.service.conf.JdbcAddonsService;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class JdbcAddonsServiceImpl implements JdbcAddonsService {

    private final ConfigurationRepository<JdbcAddonsConf> repository;
    private final JdbcAddonsMapper mapper;

    @Inject
    public JdbcAddonsServiceImpl(
            @RequestScoped final ConfigurationRepository<JdbcAddonsConf> repository,
            final JdbcAddonsMapper mapper) {
        this.repository = repository;
        this.mapper = mapper;
    }

    @Override
    public List<JdbcAddons> getAllByConnectionType(final String connectionType) {
        // Matching uses contains on each add-on's connection types; a type that no add-on lists
        // yields an empty list, not an error.
        return Try.split(repository.all())
                .getRight()
                .stream()
                .filter(jdbcAddons -> jdbcAddons.getConnectionTypes().contains(connectionType))
                .map(mapper::map)
                .collect(Collectors.toList());
    }
}
