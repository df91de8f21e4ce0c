/*
 * Runs the encryption migration at startup when the manager reports it as due. The keystore step
 * runs first, then the identity step, and then the migration is marked done. A failure in the
 * identity step undoes the keystore step and is rethrown, so markAsDone is reached only when both
 * steps finish.
 */
package com.splunk.dbx.server.migration.startup;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EncryptionMigrationService implements StartupMigrator {
    private final IdentityEncryptionMigrator identityEncryptionMigrator;
    private final KeystoreEncryptionMigrator keystoreEncryptionMigrator;
    private final EncryptionMigrationManager encryptionMigrationManager;

    public EncryptionMigrationService(IdentityEncryptionMigrator identityEncryptionMigrator, KeystoreEncryptionMigrator keystoreEncryptionMigrator, EncryptionMigrationManager encryptionMigrationManager) {
        this.identityEncryptionMigrator = identityEncryptionMigrator;
        this.keystoreEncryptionMigrator = keystoreEncryptionMigrator;
        this.encryptionMigrationManager = encryptionMigrationManager;
    }

    @Override
    public void migrate() {
        if (encryptionMigrationManager.shouldMigrate()) {
            log.info("feature=encryption-migration action=migrate status=started");
            // An exception from the keystore step propagates directly, with no rollback and no
            // markAsDone.
            keystoreEncryptionMigrator.migrate();
            try {
                identityEncryptionMigrator.migrate();
            } catch (Exception e) {
                // Rethrowing after the rollback leaves the stored status untouched, so
                // shouldMigrate still reports the migration as due.
                keystoreEncryptionMigrator.rollback();
                throw e;
            }

            encryptionMigrationManager.markAsDone();
            log.info("feature=encryption-migration action=migrate status=finished");
        } else {
            log.info("feature=encryption-migration action=migrate status=skipped");
        }
    }
}
