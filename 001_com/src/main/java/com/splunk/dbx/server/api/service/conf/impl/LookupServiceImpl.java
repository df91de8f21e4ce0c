/*
 * Serves create, read, update and delete requests for database lookup stanzas, converting between
 * the API model DbxLookup and the stored LookupConf through the injected mapper. Try.split divides
 * the lookup repository's entries into those that loaded and those that failed. list returns only
 * the loaded ones, and getConfErrors returns only the failures. Create first rejects a name that
 * collides with an existing one after ConfFileNameUtil.sanitize, then requires the named
 * connection to exist, and only then writes. Update checks that the lookup exists before writing.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.LookupMapper;
import com.splunk.dbx.server.api.model.DbxLookup;
import com.splunk.dbx.server.api.service.conf.LookupService;
import com.splunk.dbx.server.exception.StanzaNameConflictException;
import com.splunk.dbx.server.util.ConfFileNameUtil;
import com.splunk.dbx.utils.LogSanitizer;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupServiceImpl implements LookupService {
    private static final Logger logger = LoggerFactory.getLogger(LookupServiceImpl.class);

    @RequestScoped
    @Inject
    private ConfigurationRepository<LookupConf> lookupRepo;

    @RequestScoped
    @Inject
    private ConfigurationRepository<ConnectionConf> connectionRepo;

    @Inject
    private LookupMapper mapper;

    @Override
    public List<DbxLookup> list() {
        logger.debug("action=list_dbx_lookups");
        // Entries that failed to load are dropped here without notice; they surface only through
        // getConfErrors.
        return Try.split(lookupRepo.all()).getRight().stream()
                .map(mapper::lookupConfToDbxLookup)
                .collect(Collectors.toList());
    }

    @Override
    public DbxLookup get(String name) throws NotFoundException {
        // The sanitized name is used only for logging, while the raw name still goes to the
        // repository and to the exception.
        String sanitizedName = LogSanitizer.sanitize(name);
        logger.debug("action=get_dbx_lookups name={}", sanitizedName);
        return mapper.lookupConfToDbxLookup(lookupRepo.get(name)
                .orElseThrow(() -> new NotFoundException(name, "db_lookup")));
    }

    @Override
    public DbxLookup create(DbxLookup dbxLookup) throws UnresolvedDependencyException {
        logger.debug("action=create_dbx_lookups entity={}", dbxLookup);
        // Validate collision for sanitized names.
        for (LookupConf conf : Try.split(lookupRepo.all()).getRight()) {
            if (ConfFileNameUtil.sanitize(conf.getName())
                    .equals(ConfFileNameUtil.sanitize(dbxLookup.getName()))) {
                logger.warn("stanza name conflict after sanitize, existing: {}, new: {}",
                        conf.getName(), dbxLookup.getName());
                throw new StanzaNameConflictException("lookup");
            }
        }
        validateConnection(dbxLookup);
        return mapper.lookupConfToDbxLookup(lookupRepo.create(mapper.dbxLookupToLookupConf(dbxLookup)));
    }

    @Override
    public void delete(String name) throws NotFoundException {
        String sanitizedName = LogSanitizer.sanitize(name);
        logger.debug("action=delete_dbx_lookup name={}", sanitizedName);
        lookupRepo.delete(name);
    }

    @Override
    public DbxLookup update(String name, DbxLookup dbxLookup) throws NotFoundException {
        String sanitizedName = LogSanitizer.sanitize(name);
        logger.debug("action=update_dbx_lookup name={} new_entity={}", sanitizedName, dbxLookup);
        validateLookup(name, dbxLookup);
        return mapper.lookupConfToDbxLookup(lookupRepo.update(mapper.dbxLookupToLookupConf(dbxLookup)));
    }

    @Override
    public List<Exception> getConfErrors() {
        // ResolutionOptions.ALL makes the repository resolve every stanza, and the left side of
        // the split holds the exceptions of those that failed.
        return Try.split(lookupRepo.all(ResolutionOptions.ALL)).getLeft();
    }

    private void validateLookup(String name, DbxLookup dbxLookup) throws NotFoundException {
        // Existence is looked up by the name inside the lookup body, while the name argument
        // appears only in the exception.
        if (!lookupRepo.get(dbxLookup.getName()).isPresent()) {
            throw new NotFoundException(name, "db_lookup");
        }
    }

    private void validateConnection(DbxLookup dbxLookup) throws UnresolvedDependencyException {
        // The exception carries the lookup name, the connection name and a detail message naming
        // the lookup, and it is thrown before anything is written.
        if (!connectionRepo.get(dbxLookup.getConnectionName()).isPresent()) {
            UnresolvedDependencyException e = new UnresolvedDependencyException(dbxLookup.getName(),
                    dbxLookup.getConnectionName());
            e.withDetails(String.format("No valid connection for lookup [%s]", dbxLookup.getName()));
            throw e;
        }
    }
}
