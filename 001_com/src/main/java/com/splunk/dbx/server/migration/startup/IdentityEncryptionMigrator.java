/*
 * Re-encrypts the stored secrets of each identity configuration and updates the identity in the
 * repository. Each value is decrypted with fromEncryptor and encrypted with toEncryptor, both
 * under one passphrase. migrate loads all identities and calls the per-identity migrate, which
 * runs the five field helpers in a fixed order before saving. Each helper skips empty values and
 * values that already decrypt with the target encryptor, so fields already converted are skipped
 * on a second run. Subclasses reuse the helpers with swapped encryptors for rollback, and override
 * the per-identity step to change how failures are handled.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.exception.EncryptionMigrationException;
import com.splunk.dbx.utils.Try;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdentityEncryptionMigrator implements StartupMigrator {
    protected final ConfigurationRepository<IdentityConf> configurationRepository;
    protected final AesEncryptor fromEncryptor;
    protected final AesEncryptor toEncryptor;
    /**
     * Used to decrypt the old value, to encrypt the new one, and in the already-migrated check.
     */
    protected final String passphrase;

    public IdentityEncryptionMigrator(ConfigurationRepository<IdentityConf> configurationRepository,
                                      AesEncryptor fromEncryptor, AesEncryptor toEncryptor, String passphrase) {
        this.configurationRepository = configurationRepository;
        this.fromEncryptor = fromEncryptor;
        this.toEncryptor = toEncryptor;
        this.passphrase = passphrase;
    }


    @Override
    public void migrate() {
        log.info("feature=identity-encryption-migration action=migrate status=started");
        List<IdentityConf> identities = getIdentities();
        identities.forEach(this::migrate);
        log.info("feature=identity-encryption-migration action=migrate status=finished");
    }

    /**
     * Fields are changed on the in-memory identity as they are converted, and nothing is saved
     * until saveIdentity. An exception from any helper therefore means this call never updates the
     * stored identity.
     */
    protected void migrate(IdentityConf identity) {
        migratePassword(identity, fromEncryptor, toEncryptor);
        migrateCertificate(identity, fromEncryptor, toEncryptor);
        migrateRoleId(identity, fromEncryptor, toEncryptor);
        migrateSecretId(identity, fromEncryptor, toEncryptor);
        migrateToken(identity, fromEncryptor, toEncryptor);
        saveIdentity(identity);
    }

    protected void migrateToken(IdentityConf identity, AesEncryptor fromEncryptor, AesEncryptor toEncryptor) {
        String token = identity.getToken();
        if (isPresent(token)) {
            // A value that already decrypts with the target encryptor counts as converted and is
            // left as it is, so repeat runs skip it.
            if (isAlreadyMigrated(toEncryptor, token)) return;
            try {
                // The plaintext lives only in this local variable. The setter runs only after both
                // steps succeed, so a failure leaves the field unchanged.
                String plainToken = fromEncryptor.decrypt(token, passphrase);
                String encryptedToken = toEncryptor.encrypt(plainToken, passphrase);
                identity.setToken(encryptedToken);
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=decrypt-token name={} status=failed", identity.getName(), e);
                // The cause is logged with the identity name, and the thrown exception is built
                // without passing the original along.
                throw new EncryptionMigrationException();
            }
        }
    }

    /**
     * Follows the same steps as migrateToken, applied to the HashiCorp secret ID.
     */
    protected void migrateSecretId(IdentityConf identity, AesEncryptor fromEncryptor, AesEncryptor toEncryptor) {
        String secretId = identity.getHashiCorpSecretId();
        if (isPresent(secretId)) {
            if (isAlreadyMigrated(toEncryptor, secretId)) return;
            try {
                String plainSecretId = fromEncryptor.decrypt(identity.getHashiCorpSecretId(), passphrase);
                String encryptedSecretId = toEncryptor.encrypt(plainSecretId, passphrase);
                identity.setHashiCorpSecretId(encryptedSecretId);
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=decrypt-secret-id name={} status=failed", identity.getName(), e);
                throw new EncryptionMigrationException();
            }
        }
    }

    /**
     * Follows the same steps as migrateToken, applied to the HashiCorp role ID.
     */
    protected void migrateRoleId(IdentityConf identity, AesEncryptor fromEncryptor, AesEncryptor toEncryptor) {
        String roleId = identity.getHashiCorpRoleId();
        if (isPresent(roleId)) {
            if (isAlreadyMigrated(toEncryptor, roleId)) return;
            try {
                String plainRoleId = fromEncryptor.decrypt(identity.getHashiCorpRoleId(), passphrase);
                String encryptedRoleId = toEncryptor.encrypt(plainRoleId, passphrase);
                identity.setHashiCorpRoleId(encryptedRoleId);
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=decrypt-role-id name={} status=failed", identity.getName(), e);
                throw new EncryptionMigrationException();
            }
        }
    }

    /**
     * Follows the same steps as migrateToken, applied to the certificate.
     */
    protected void migrateCertificate(IdentityConf identity, AesEncryptor fromEncryptor, AesEncryptor toEncryptor) {
        String certificate = identity.getCertificate();
        if (isPresent(certificate)) {
            if (isAlreadyMigrated(toEncryptor, certificate)) return;
            try {
                String plainCertificate = fromEncryptor.decrypt(identity.getCertificate(), passphrase);
                String encryptedCertificate = toEncryptor.encrypt(plainCertificate, passphrase);
                identity.setCertificate(encryptedCertificate);
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=decrypt-certificate name={} status=failed", identity.getName(), e);
                throw new EncryptionMigrationException();
            }
        }
    }

    /**
     * Follows the same steps as migrateToken, applied to the password.
     */
    protected void migratePassword(IdentityConf identity, AesEncryptor fromEncryptor, AesEncryptor toEncryptor) {
        String password = identity.getPassword();
        if (isPresent(password)) {
            if (isAlreadyMigrated(toEncryptor, password)) return;
            try {
                String plainPassword = fromEncryptor.decrypt(identity.getPassword(), passphrase);
                String encryptedPassword = toEncryptor.encrypt(plainPassword, passphrase);
                identity.setPassword(encryptedPassword);
            } catch (Exception e) {
                log.error("feature=identity-encryption-migration action=decrypt-password name={} status=failed", identity.getName(), e);
                throw new EncryptionMigrationException();
            }
        }
    }

    protected List<IdentityConf> getIdentities() {
        // Reads all identities with ResolutionOptions.NONE and keeps the right side of Try.split
        // as the list to process.
        return Try.split(configurationRepository.all(ResolutionOptions.NONE)).getRight();
    }

    protected void saveIdentity(IdentityConf identity) {
        configurationRepository.update(identity);
    }

    private boolean isPresent(String value) {
        // Null and empty both count as absent, so such fields are never passed to an encryptor.
        return value != null && !value.isEmpty();
    }

    /**
     * Success is judged only by decrypt not throwing. The result is discarded, and an exception of
     * any kind means the value is not yet migrated.
     */
    private boolean isAlreadyMigrated(AesEncryptor toEncryptor, String keystorePassword) {
        try {
            toEncryptor.decrypt(keystorePassword, this.passphrase);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
