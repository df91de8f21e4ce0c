/*
 * Stores identity confs, encrypting credential fields on the given object before the generic
 * create or update writes them. A non-null password is encrypted for every identity type. Further
 * fields depend on the type: the certificate for IdentityType.CYBER_ARK, the role id and secret id
 * for IdentityType.HASHICORP, and the token for IdentityType.TOKEN. Null fields are left null. The
 * caller's object is modified, so after the call it holds encrypted values.
 */
package com.splunk.dbx.model.repository;

import com.splunk.Service;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.IdentityType;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdentityRepository extends DefaultConfigurationRepository<IdentityConf> {

    @Inject
    public IdentityRepository(Service service) {
        super(IdentityConf.class, service);
    }

    @Override
    public IdentityConf create(IdentityConf identityConf) {
        encryptCredentials(identityConf);
        return super.create(identityConf);
    }

    @Override
    public IdentityConf update(IdentityConf identityConf) {
        // Encrypts the values exactly as passed in, before delegating to the generic update.
        encryptCredentials(identityConf);
        return super.update(identityConf);
    }

    /**
     * At most one type branch runs. A null or other identity type encrypts only the password.
     */
    private void encryptCredentials(IdentityConf identityConf) {
        EncryptionManager encryptionManager = EncryptionManager.getInstance();
        encryptPassword(identityConf, encryptionManager);
        if (isTypeCyberArk(identityConf)) {
            encryptCertificate(identityConf, encryptionManager);
        } else if (isTypeHashiCorp(identityConf)) {
            encryptRoleId(identityConf, encryptionManager);
            encryptSecretId(identityConf, encryptionManager);
        } else if (isTypeToken(identityConf)) {
            encryptToken(identityConf, encryptionManager);
        }
    }

    /**
     * Each encrypt* helper replaces the field with its encrypted form and leaves null fields
     * untouched.
     */
    private void encryptPassword(IdentityConf identityConf, EncryptionManager encryptionManager) {
        if (identityConf.getPassword() != null) {
            String encryptedPassword = encryptionManager.encrypt(identityConf.getPassword());
            identityConf.setPassword(encryptedPassword);
        } else {
            log.debug("action=skip_encrypt_password password was null");
        }
    }

    private void encryptCertificate(IdentityConf identityConf, EncryptionManager encryptionManager) {
        if (identityConf.getCertificate() != null) {
            String encryptedCertificate = encryptionManager.encrypt(identityConf.getCertificate());
            identityConf.setCertificate(encryptedCertificate);
        } else {
            log.debug("action=skip_encrypt_certificate certificate was null");
        }
    }

    private void encryptRoleId(IdentityConf identityConf, EncryptionManager encryptionManager) {
        if (identityConf.getHashiCorpRoleId() != null) {
            String encryptedRoleId = encryptionManager.encrypt(identityConf.getHashiCorpRoleId());
            identityConf.setHashiCorpRoleId(encryptedRoleId);
        }  else {
            log.debug("action=encrypt_role_id role_id was null");
        }
    }

    private void encryptSecretId(IdentityConf identityConf, EncryptionManager encryptionManager) {
        if (identityConf.getHashiCorpSecretId() != null) {
            String encryptedSecretId = encryptionManager.encrypt(identityConf.getHashiCorpSecretId());
            identityConf.setHashiCorpSecretId(encryptedSecretId);
        } else {
            log.debug("action=encrypt_secret_id secret_id was null");
        }
    }

    private void encryptToken(IdentityConf identityConf, EncryptionManager encryptionManager) {
        if (identityConf.getToken() != null) {
            identityConf.setToken(encryptionManager.encrypt(identityConf.getToken()));
        } else {
            log.debug("action=encrypt_token token was null");
        }
    }

    /**
     * A null identity type compares unequal here and in the other type checks.
     */
    private boolean isTypeHashiCorp(IdentityConf identityConf) {
        return identityConf.getIdentityType() == IdentityType.HASHICORP;
    }

    private boolean isTypeCyberArk(IdentityConf identityConf) {
        return identityConf.getIdentityType() == IdentityType.CYBER_ARK;
    }

    private boolean isTypeToken(IdentityConf identityConf) {
        return identityConf.getIdentityType() == IdentityType.TOKEN;
    }

}
