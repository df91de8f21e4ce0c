/*
 * Migrates the secrets of every identity from one encryptor to another and stops at the first
 * identity that fails, after first restoring the identities already migrated. successfulMigrations
 * records each identity once it has been saved. rollback walks that list and re-encrypts each
 * identity back with the encryptors swapped.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.exception.EncryptionMigrationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdentityEncryptionFailFastMigrator extends IdentityEncryptionMigrator implements StartupMigrator {
    /**
     * Holds the identities migrated and saved so far. rollback removes each entry it restores, so
     * afterwards the list holds only the identities whose restore failed.
     */
    private final List<IdentityConf> successfulMigrations;

    public IdentityEncryptionFailFastMigrator(ConfigurationRepository<IdentityConf> configurationRepository, AesEncryptor fromEncryptor, AesEncryptor toEncryptor, String passphrase) {
        super(configurationRepository, fromEncryptor, toEncryptor, passphrase);
        this.successfulMigrations = new ArrayList<>();
    }

    @Override
    public void migrate() throws EncryptionMigrationException {
        log.info("feature=identity-encryption-migration action=migrate status=started");
        List<IdentityConf> identities = getIdentities();
        identities.forEach(identity -> {
            try {
                super.migrate(identity);
                successfulMigrations.add(identity);
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=migrate status=failed");
                // The rollback runs before the rethrow so that earlier identities are reverted.
                // The failing identity was never added to the list, so it is not restored.
                rollback();
                throw e;
            }
        });
        log.info("feature=identity-encryption-migration action=migrate status=finished");
    }

    @Override
    public void rollback() {
        log.info("feature=identity-encryption-migration action=rollback status=started");
        Iterator<IdentityConf> iterator = successfulMigrations.iterator();
        while (iterator.hasNext()) {
            IdentityConf identity = iterator.next();
            try {
                rollback(identity);
                // An entry is removed only after its restore succeeds, so a later rollback call
                // retries only the entries that failed.
                iterator.remove();
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=rollback status=failed");
            }
        }
        log.info("feature=identity-encryption-migration action=rollback status=finished");
    }

    /**
     * Uses the same field order as the forward migration with the encryptors swapped. Each field
     * is skipped when it already decrypts with fromEncryptor.
     */
    private void rollback(IdentityConf identity) {
        migratePassword(identity, toEncryptor, fromEncryptor);
        migrateCertificate(identity, toEncryptor, fromEncryptor);
        migrateRoleId(identity, toEncryptor, fromEncryptor);
        migrateSecretId(identity, toEncryptor, fromEncryptor);
        migrateToken(identity, toEncryptor, fromEncryptor);
        saveIdentity(identity);
    }
}
