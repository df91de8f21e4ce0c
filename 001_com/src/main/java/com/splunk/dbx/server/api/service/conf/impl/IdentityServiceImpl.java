/*
 * Manages database identity configurations, which are stored as IdentityConf records in a
 * request-scoped repository and exposed as Identity models. Every write posts a created, updated
 * or deleted identity event on the Guava EventBus after the repository call succeeds. For
 * CYBER_ARK and HASHICORP identities, the password is fetched through inherited secrets-manager
 * helpers before saving. Deletion is refused with ConfInUseException while any listed connection
 * names the identity, and disabling is refused while active connections use it. Plain reads use
 * default resolution, while status and permission updates load with ResolutionOptions.ALL.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.google.common.eventbus.EventBus;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.IdentityMapper;
import com.splunk.dbx.server.api.model.Identity;
import com.splunk.dbx.server.api.model.IdentityStatus;
import com.splunk.dbx.server.api.service.conf.ConnectionService;
import com.splunk.dbx.server.api.service.conf.IdentityService;
import com.splunk.dbx.server.api.service.event.CreatedIdentityEvent;
import com.splunk.dbx.server.api.service.event.DeletedIdentityEvent;
import com.splunk.dbx.server.api.service.event.UpdatedIdentityEvent;
import com.splunk.dbx.server.exception.ConfInUseException;
import com.splunk.dbx.server.secretsmanager.SecretsManagerIdentityServiceImpl;
import com.splunk.dbx.server.secretsmanager.SecretsManagerStrategyProvider;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Implementation of {@link IdentityService} interface.
 *
 */
@Slf4j
public class IdentityServiceImpl extends SecretsManagerIdentityServiceImpl implements IdentityService {

    /**
     * The same repository instance is also handed to the superclass, so both work on one
     * request-scoped store.
     */
    private final ConfigurationRepository<IdentityConf> configurationRepository;
    private final IdentityMapper mapper;
    private final ConnectionService connectionService;
    private final EventBus eventBus;

    @Inject
    public IdentityServiceImpl(@RequestScoped ConfigurationRepository<IdentityConf> configurationRepository,
                               IdentityMapper mapper,
                               ConnectionService connectionService,
                               EventBus eventBus,
                               SecretsManagerStrategyProvider secretsManagerStrategyProvider) {
        // The superclass gets the repository, mapper, event bus and strategy provider that its
        // secrets-manager helpers need.
        super(configurationRepository, mapper, eventBus, secretsManagerStrategyProvider);
        this.configurationRepository = configurationRepository;
        this.mapper = mapper;
        this.connectionService = connectionService;
        this.eventBus = eventBus;
    }

    @Override
    public List<Identity> list() {
        log.debug("action=get_dbx_identities");
        // Records that failed to load are skipped; getConfErrors reports them.
        return Try.split(configurationRepository.all()).getRight().stream()
                .map(mapper::identityConfToIdentity)
                .collect(Collectors.toList());
    }

    @Override
    public Identity get(String name) throws NotFoundException {
        log.debug("action=get_dbx_identity_by_name name={}", name);
        var conf = fetchWithNoneResolution(name);
        return mapper.identityConfToIdentity(conf);
    }

    @Override
    public Identity create(Identity createIdentityRequest) {
        log.debug("action=create_dbx_identity name={}",
                createIdentityRequest == null ? null : createIdentityRequest.getName());
        var createIdentityConfRequest = mapper.identityToIdentityConf(createIdentityRequest);

        // The password is resolved here so that the conf passed to create already carries it.
        if (isStoredInSecretsManager(createIdentityRequest.getIdentityType())) {
            var password = getPasswordFromSecretsManager(createIdentityConfRequest);
            createIdentityConfRequest.setPassword(password);
        }

        // The event and the response below are built from what the repository returns, not from
        // the request.
        var createdIdentityConf = configurationRepository.create(createIdentityConfRequest);

        // Because the event is posted only after create returns, a failed create posts no event.
        eventBus.post(new CreatedIdentityEvent(createdIdentityConf));

        return mapper.identityConfToIdentity(createdIdentityConf);
    }

    @Override
    public void delete(String name) throws NotFoundException {
        log.debug("action=delete_dbx_identity name={}", name);
        // Fetching first means an unknown name fails with NotFoundException before the usage
        // check. It also keeps the conf so it can go into the event once the record is gone.
        var identityToDelete = fetchWithNoneResolution(name);

        // Any connection returned by list counts, whether active or not.
        if (isIdentityUsedByConnections(identityToDelete.getName())) {
            throw new ConfInUseException(name);
        }

        configurationRepository.delete(name);
        eventBus.post(new DeletedIdentityEvent(identityToDelete));
    }

    @Override
    public Identity update(String name, Identity updateIdentityRequest) throws NotFoundException {
        log.debug("action=update_dbx_identity name={}", name);
        Validate.notNull(name, "Name must not be null");
        // The path name must match the body, so update("db1", identity named "db2") fails with
        // IllegalArgumentException before anything is mapped.
        Validate.isTrue(name.equals(updateIdentityRequest.getName()), "Name argument must be equal to identity's name");

        var updateIdentityConfRequest = mapper.identityToIdentityConf(updateIdentityRequest);

        if (isStoredInSecretsManager(updateIdentityRequest.getIdentityType())) {
            var password = getPasswordFromSecretsManagerOnUpdate(updateIdentityConfRequest);
            updateIdentityConfRequest.setPassword(password);
        }

        // The stored record is not read first; the conf built from the request is written as-is.
        configurationRepository.update(updateIdentityConfRequest);

        // Subscribers and the caller both receive the request-derived conf, including the password
        // fetched from the secrets manager.
        eventBus.post(new UpdatedIdentityEvent(updateIdentityConfRequest));

        return mapper.identityConfToIdentity(updateIdentityConfRequest);
    }

    @Override
    public Identity updateStatus(String name, IdentityStatus updateIdentityStatusRequest) throws NotFoundException {
        log.debug("action=update_dbx_identity_status name={}", name);
        // Only disabling checks for usage, and only connections that are active block it.
        if (updateIdentityStatusRequest.isDisabled() && isIdentityUsedByActiveConnections(name)) {
            throw new ConfInUseException(name);
        }

        // Fetched with ResolutionOptions.ALL, as updatePermissions does: the update encrypts the secrets again.
        var identityConf = fetchWithAllResolution(name);
        identityConf.setDisabled(updateIdentityStatusRequest.isDisabled());
        // The secrets-manager password is refreshed only when the request enables a CYBER_ARK or
        // HASHICORP identity.
        if (updateIdentityStatusRequest.isEnabled() && isStoredInSecretsManager(identityConf.getIdentityType())) {
            var password = getPasswordFromSecretsManager(identityConf);
            identityConf.setPassword(password);
        }

        configurationRepository.update(identityConf);

        eventBus.post(new UpdatedIdentityEvent(identityConf));

        return mapper.identityConfToIdentity(identityConf);
    }

    @Override
    public Identity updatePermissions(String name, ACL updateAclRequest) throws NotFoundException {
        log.debug("action=update_dbx_identity_permissions name={}", name);
        var identityConf = fetchWithAllResolution(name);
        // The ACL replaces the existing one entirely; the other fields keep the values just
        // loaded.
        identityConf.setAcl(updateAclRequest);
        configurationRepository.update(identityConf);

        eventBus.post(new UpdatedIdentityEvent(identityConf));

        return mapper.identityConfToIdentity(identityConf);
    }

    @Override
    public List<Exception> getConfErrors() {
        // Loads everything with ResolutionOptions.ALL and keeps only the load failures.
        return Try.split(configurationRepository.all(ResolutionOptions.ALL)).getLeft();
    }

    /**
     * Uses the repository's default resolution; read paths and delete use it.
     */
    private IdentityConf fetchWithNoneResolution(String name) throws NotFoundException {
        return configurationRepository.get(name)
                .orElseThrow(() -> new NotFoundException(name, "identity"));
    }

    /**
     * Used by the status and permission updates, which write the loaded conf back.
     */
    private IdentityConf fetchWithAllResolution(String name) throws NotFoundException {
        return configurationRepository.get(name, ResolutionOptions.ALL)
                .orElseThrow(() -> new NotFoundException(name, "identity"));
    }

    private boolean isIdentityUsedByConnections(String identityName) {
        return connectionService.list().stream()
                .anyMatch(connection -> connection.getIdentityName().equals(identityName));
    }

    private boolean isIdentityUsedByActiveConnections(String identityName) {
        return !connectionService.getActiveConnectionsByIdentity(identityName).isEmpty();
    }

    private boolean isStoredInSecretsManager(IdentityType identityType) {
        // Only these two identity types keep their password in a secrets manager; every other type
        // is saved with the password it was given.
        return identityType == IdentityType.CYBER_ARK || identityType == IdentityType.HASHICORP;
    }
}
