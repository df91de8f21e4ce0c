/*
 * Re-encrypts the stored keystore password from one AES encryptor to another, using a shared
 * passphrase. migrate() reads the password through the security files generator and, only when one
 * exists, checks whether the target encryptor can already decrypt it. If it can, nothing is
 * written. Otherwise the password is decrypted with the source encryptor, encrypted with the
 * target and synced back. That check makes repeated runs harmless, and any failure in the
 * re-encryption step is logged and turned into an EncryptionMigrationException.
 */
package com.splunk.dbx.server.migration.startup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.server.exception.EncryptionMigrationException;
import com.splunk.dbx.utils.SecurityFilesGenerator;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Encryption migrator for the keystore password.
 */
@Slf4j
public class KeystoreEncryptionMigrator implements StartupMigrator {
    /**
     * Protected so subclasses can reuse the same encryptors, passphrase and generator.
     */
    protected final AesEncryptor fromEncryptor;
    protected final AesEncryptor toEncryptor;
    protected final String passphrase;
    protected final SecurityFilesGenerator securityFilesGenerator;

    public KeystoreEncryptionMigrator(SecurityFilesGenerator securityFilesGenerator,
                                      AesEncryptor fromEncryptor,
                                      AesEncryptor toEncryptor,
                                      String passphrase) {
        this.securityFilesGenerator = securityFilesGenerator;
        this.fromEncryptor = fromEncryptor;
        this.toEncryptor = toEncryptor;
        this.passphrase = passphrase;
    }

    @Override
    public void migrate() {
        log.info("feature=keystore-encryption-migration action=migrate status=started");

        Optional<String> keystorePassword = getKeystorePassword();
        // An empty Optional skips the work entirely, but the finished status is still logged.
        keystorePassword.ifPresent(password -> migrate(fromEncryptor, toEncryptor, password));

        log.info("feature=keystore-encryption-migration action=migrate status=finished");
    }

    protected void migrate(AesEncryptor fromEncryptor, AesEncryptor toEncryptor, String keystorePassword) {
        // if we successfully can decrypt with the new encryptor we have already migrated
        if (isAlreadyMigrated(toEncryptor, keystorePassword)) {
            return;
        }

        try {
            String plainKeystorePassword = fromEncryptor.decrypt(keystorePassword, passphrase);
            String encryptedKeystorePassword = toEncryptor.encrypt(plainKeystorePassword, passphrase);

            saveKeystorePassword(encryptedKeystorePassword);
        } catch (Exception e) {
            log.error("feature=keystore-encryption-migration action=migrate status=failed", e);
            // The cause appears only in the log line above; the thrown exception carries no cause.
            throw new EncryptionMigrationException();
        }
    }

    /**
     * Overridable hook; by default the password is read from the security files generator.
     */
    protected Optional<String> getKeystorePassword() {
        return securityFilesGenerator.getKeystorePassword();
    }

    private void saveKeystorePassword(String encryptedKeystorePassword) throws JsonProcessingException {
        securityFilesGenerator.syncKeystoreEncryptedPassword(encryptedKeystorePassword);
    }

    private boolean isAlreadyMigrated(AesEncryptor toEncryptor, String keystorePassword) {
        try {
            // The only test for an earlier migration is whether decryption succeeds under the
            // target encryptor; the decrypted value is discarded.
            toEncryptor.decrypt(keystorePassword, passphrase);
            return true;
        } catch (Exception ignored) {
            // if we fail to decrypt with the new encryptor then we did not migrate yet
            return false;
        }
    }
}
