/*
 * Migrates the secrets of every identity but tolerates failures. Each of the five fields is
 * converted on its own, errors are swallowed, and the identity is saved with whichever fields
 * succeeded.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdentityEncryptionFailSafeMigrator extends IdentityEncryptionMigrator implements StartupMigrator {

    public IdentityEncryptionFailSafeMigrator(ConfigurationRepository<IdentityConf> configurationRepository, AesEncryptor fromEncryptor, AesEncryptor toEncryptor, String passphrase) {
        super(configurationRepository, fromEncryptor, toEncryptor, passphrase);
    }

    @Override
    public void migrate() {
        log.info("feature=identity-encryption-migration action=migrate status=started");
        List<IdentityConf> identities = getIdentities();
        identities.forEach(this::migrate);
        log.info("feature=identity-encryption-migration action=migrate status=finished");
    }

    @Override
    protected void migrate(IdentityConf identity) {
        // Each field has its own try block, so one failing field does not stop the others. A
        // failed field keeps its old ciphertext, because the setter runs only after both decrypt
        // and encrypt succeed.
        try {
            super.migratePassword(identity, fromEncryptor, toEncryptor);
        } catch (Exception ignored) {
        }
        try {
            super.migrateCertificate(identity, fromEncryptor, toEncryptor);
        } catch (Exception ignored) {
        }
        try {
            super.migrateRoleId(identity, fromEncryptor, toEncryptor);
        } catch (Exception ignored) {
        }
        try {
            super.migrateSecretId(identity, fromEncryptor, toEncryptor);
        } catch (Exception ignored) {
        }
        try {
            super.migrateToken(identity, fromEncryptor, toEncryptor);
        } catch (Exception ignored) {
        }

        // The save sits outside the try blocks, so an exception from update still escapes and
        // stops the forEach over the remaining identities.
        saveIdentity(identity);
    }
}
