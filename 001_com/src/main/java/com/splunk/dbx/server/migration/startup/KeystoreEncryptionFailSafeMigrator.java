/*
 * Runs the parent's keystore password re-encryption but swallows every exception, so a failure
 * leaves the stored password unchanged and startup goes on to the next migrator.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.utils.SecurityFilesGenerator;

import lombok.extern.slf4j.Slf4j;

/**
 * Migrator which ignores any failures during the keystore encryption migration.
 */
@Slf4j
public class KeystoreEncryptionFailSafeMigrator extends KeystoreEncryptionMigrator implements StartupMigrator {
    public KeystoreEncryptionFailSafeMigrator(SecurityFilesGenerator securityFilesGenerator,
                                              AesEncryptor fromEncryptor,
                                              AesEncryptor toEncryptor,
                                              String passphrase) {
        super(securityFilesGenerator, fromEncryptor, toEncryptor, passphrase);
    }

    @Override
    public void migrate() {
        try {
            // Failures in the decrypt, encrypt and save step are logged by the parent before it
            // throws; any other exception is dropped without a log entry.
            super.migrate();
        } catch (Exception ignored) { }
    }
}
