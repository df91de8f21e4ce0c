/*
 * Undoes a keystore encryption migration by running the inherited migrate step on the stored
 * keystore password with the two encryptors swapped. Nothing happens when no keystore password is
 * available.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.server.exception.EncryptionMigrationException;
import com.splunk.dbx.utils.SecurityFilesGenerator;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KeystoreEncryptionFailFastMigrator extends KeystoreEncryptionMigrator implements StartupMigrator {

    public KeystoreEncryptionFailFastMigrator(SecurityFilesGenerator securityFilesGenerator, AesEncryptor fromEncryptor, AesEncryptor toEncryptor, String passphrase) {
        super(securityFilesGenerator, fromEncryptor, toEncryptor, passphrase);
    }

    @Override
    public void rollback() {
        log.info("feature=keystore-encryption-migration action=rollback status=started");
        Optional<String> keystorePassword = getKeystorePassword();
        keystorePassword.ifPresent(password -> {
            try {
                // toEncryptor and fromEncryptor are passed in reverse order, so the password goes
                // back to its earlier encryption.
                migrate(toEncryptor, fromEncryptor, password);
            } catch (Exception e) {
                log.error("feature=keystore-encryption-migration action=rollback status=failed", e);
                // A failure here is logged and rethrown as EncryptionMigrationException. Inside
                // EncryptionMigrationService, this exception replaces the one that triggered the
                // rollback.
                throw new EncryptionMigrationException();
            }

        });
        log.info("feature=keystore-encryption-migration action=rollback status=finished");
    }

}
