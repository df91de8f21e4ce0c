/*
 * Builds the Runnable that the identity synchronizer job schedules for one identity. Each run asks
 * the identity service to refresh that identity's password from the secrets manager.
 */
package com.splunk.dbx.server.secretsmanager.jobs;

import com.splunk.dbx.server.secretsmanager.SecretsManagerIdentityService;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SecretsManagerIdentitySynchronizerTask {

    private final SecretsManagerIdentityService identityService;

    @Inject
    public SecretsManagerIdentitySynchronizerTask(final SecretsManagerIdentityService identityService) {
        this.identityService = identityService;
    }

    public Runnable synchronize(final String identityName) {
        return () -> {
            log.debug("action=start_identity_synchronizer_task identity={}", identityName);
            // Every exception is caught and logged so the periodic task keeps repeating, because
            // with scheduleAtFixedRate an exception that escapes stops all later runs.
            try {
                identityService.updatePasswordFromSecretsManager(identityName);
            } catch (Exception e) {
                log.error("action=synchronize_identity identity={} message=failed to synchronize identity", identityName, e);
            }
        };
    }

}
