/*
 * Resolves identity passwords held in an external secrets manager and keeps the stored identity
 * configurations in step with them. Identities come from the configuration repository, and those
 * of the CYBER_ARK and HASHICORP types count as secret-managed. A password fetch builds
 * credentials from the identity, or on update merges them with the stored copy. It then hands the
 * identity and credentials to the strategy chosen by the identity type's value. A refresh persists
 * a changed password and posts an UpdatedIdentityPasswordEvent on the event bus.
 */
package com.splunk.dbx.server.secretsmanager;

import com.google.common.eventbus.EventBus;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.api.mapper.IdentityMapper;
import com.splunk.dbx.server.api.model.Identity;
import com.splunk.dbx.server.api.service.event.UpdatedIdentityPasswordEvent;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SecretsManagerIdentityServiceImpl implements SecretsManagerIdentityService {

    /**
     * Injected under the name identityConfigurationRepository; it serves lookups by name and the
     * full listing, and receives password updates.
     */
    private final ConfigurationRepository<IdentityConf> configurationRepository;
    private final IdentityMapper mapper;
    private final EventBus eventBus;
    private final SecretsManagerStrategyProvider secretsManagerStrategyProvider;

    @Inject
    public SecretsManagerIdentityServiceImpl(@Named("identityConfigurationRepository") ConfigurationRepository<IdentityConf> configurationRepository,
                                             IdentityMapper mapper, EventBus eventBus, SecretsManagerStrategyProvider secretsManagerStrategyProvider) {
        this.configurationRepository = configurationRepository;
        this.mapper = mapper;
        this.eventBus = eventBus;
        this.secretsManagerStrategyProvider = secretsManagerStrategyProvider;
    }

    /**
     * Lists all stored identities, keeps only the secret-managed ones and maps each to the API
     * model.
     */
    @Override
    public List<Identity> getIdentitiesStoredInSecretsManager() {
        log.debug("action=get_identities_stored_in_secrets_manager");
        return findAllIdentities()
            .stream()
            .filter(this::isStoredInSecretsManager)
            .map(mapper::identityConfToIdentity)
            .collect(Collectors.toList());
    }

    /**
     * Fetches the current secret for the named identity and persists it only when it differs from
     * the stored password, so an unchanged secret causes no write and no event.
     */
    @Override
    public void updatePasswordFromSecretsManager(String name) throws NotFoundException {
        log.debug("action=update_password_from_secrets_manager name={}", name);
        IdentityConf identityConf = findIdentity(name);
        String newPassword = getPasswordFromSecretsManager(identityConf);
        if (hasPasswordChanged(identityConf.getPassword(), newPassword)) {
            identityConf.setPassword(newPassword);
            configurationRepository.update(identityConf);
            identityConf.setPassword(newPassword);
            // Posted only on a change; subscribers receive the same configuration object that was
            // just written.
            eventBus.post(new UpdatedIdentityPasswordEvent(identityConf));
        } else {
            log.debug("The password has not changed for identity {}", name);
        }
    }

    /**
     * Uses only the credentials on the given configuration, with no fallback to stored values. The
     * strategy key is the identity type's value, matched against each strategy's getType.
     */
    @Override
    public String getPasswordFromSecretsManager(@NotNull final IdentityConf identityConf) {
        log.debug("action=get_password_from_secrets_manager");
        SecretsManagerCredentials credentials = getCredentials(identityConf);
        return secretsManagerStrategyProvider.provide(identityConf.getIdentityType().getValue()).getSecret(identityConf,
            credentials);
    }

    /**
     * Works like the plain fetch, except the credentials are merged with the stored identity. It
     * therefore throws NotFoundException when no identity with this name is stored yet.
     */
    @Override
    public String getPasswordFromSecretsManagerOnUpdate(final @NotNull IdentityConf identityConf) throws NotFoundException {
        log.debug("action=get_password_from_secrets_manager_on_update");
        SecretsManagerCredentials credentials = getCredentialsOnUpdate(identityConf);
        return secretsManagerStrategyProvider.provide(identityConf.getIdentityType().getValue()).getSecret(identityConf,
            credentials);
    }

    private static SecretsManagerCredentials getCredentials(final IdentityConf identityConf) {
        return SecretsManagerCredentials.builder()
            .roleId(identityConf.getHashiCorpRoleId())
            .secretId(identityConf.getHashiCorpSecretId())
            .certificate(identityConf.getCertificate())
            .build();
    }

    // Empty values in the updated identity fall back to the currently stored ones
    private SecretsManagerCredentials getCredentialsOnUpdate(final IdentityConf identityConf) throws NotFoundException {
        final var identityConfBeforeUpdate = findIdentity(identityConf.getName());
        // Each of the three fields is filled on its own, so one blank field can fall back while
        // the others keep their new values.
        var credentials = new SecretsManagerCredentials();
        setValue(identityConf::getHashiCorpRoleId, identityConfBeforeUpdate::getHashiCorpRoleId, credentials::setRoleId);
        setValue(identityConf::getHashiCorpSecretId, identityConfBeforeUpdate::getHashiCorpSecretId, credentials::setSecretId);
        setValue(identityConf::getCertificate, identityConfBeforeUpdate::getCertificate, credentials::setCertificate);
        return credentials;
    }

    /**
     * Keeps only the right-hand list of Try.split over the repository's results.
     */
    private List<IdentityConf> findAllIdentities() {
        return Try.split(configurationRepository.all()).getRight();
    }

    /**
     * A missing name becomes a NotFoundException labelled as an identity.
     */
    private IdentityConf findIdentity(String name) throws NotFoundException {
        return configurationRepository.get(name, ResolutionOptions.ALL).orElseThrow(() -> new NotFoundException(name, "identity"));
    }

    /**
     * Null-safe: two nulls count as unchanged, while null against "abc" counts as changed and
     * triggers an update.
     */
    private boolean hasPasswordChanged(String oldPassword, String newPassword) {
        return !StringUtils.equals(oldPassword, newPassword);
    }

    /**
     * Identities of any other type never appear in the secrets manager listing.
     */
    private boolean isStoredInSecretsManager(IdentityConf identity) {
        return identity.getIdentityType() == IdentityType.CYBER_ARK || identity.getIdentityType() == IdentityType.HASHICORP;
    }

    /**
     * Null and "" both count as empty, but whitespace does not. With a stored value of "r1", a new
     * "" yields "r1", a new " " yields " ", and a new "r2" yields "r2".
     */
    private void setValue(Supplier<String> newSupplier, Supplier<String> oldSupplier, Consumer<String> consumer) {
        if (StringUtils.isEmpty(newSupplier.get())) {
            consumer.accept(oldSupplier.get());
        } else {
            consumer.accept(newSupplier.get());
        }
    }
}
