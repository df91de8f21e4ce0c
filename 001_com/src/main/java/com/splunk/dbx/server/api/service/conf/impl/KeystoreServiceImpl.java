/*
 * Changes the keystore password through SecurityFilesGenerator, rethrowing any IOException as an
 * unchecked RuntimeException.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.server.api.service.conf.KeystoreService;
import com.splunk.dbx.utils.SecurityFilesGenerator;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KeystoreServiceImpl implements KeystoreService {

    private final SecurityFilesGenerator securityFilesGenerator;

    public KeystoreServiceImpl(SecurityFilesGenerator securityFilesGenerator) {
        this.securityFilesGenerator = securityFilesGenerator;
    }

    @Override
    public void updatePassword(final String password) {
        // Only the feature and action are logged; the password itself never reaches the log.
        log.info("feature=keystore action=update-password");
        try {
            securityFilesGenerator.changeKeystorePassword(password);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
