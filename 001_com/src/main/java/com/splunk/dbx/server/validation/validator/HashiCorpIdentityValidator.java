/*
 * Bean Validation check that a HASHICORP identity carries the fields its chosen secrets engine
 * needs; a null identity and other identity types pass untouched. The public isValid filters by
 * type and hands off to the private one. That method first builds two checks shared by every
 * engine: authentication (auth method path, role id, secret id) and server address (protocol, url,
 * port). It then adds the fields that only the selected engine requires.
 */
package com.splunk.dbx.server.validation.validator;

import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;
import com.splunk.dbx.model.validation.HashiCorpIdentityConstraints;
import com.splunk.dbx.server.api.model.Identity;

import java.util.Objects;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class HashiCorpIdentityValidator implements ConstraintValidator<HashiCorpIdentityConstraints, Identity> {

    @Override
    public boolean isValid(Identity identity, ConstraintValidatorContext context) {
        if (identity == null || identity.getIdentityType() != IdentityType.HASHICORP) {
            return true;
        }

        return isValid(identity);
    }

    private boolean isValid(Identity identity) {
        boolean isAuthenticationDataValid = StringUtils.isNotBlank(identity.getHashiCorpAuthMethodPath())
            && StringUtils.isNotBlank(identity.getHashiCorpRoleId())
            && StringUtils.isNotBlank(identity.getHashiCorpSecretId());
        boolean isServerAddressValid = StringUtils.isNotBlank(identity.getProtocolType())
            && StringUtils.isNotBlank(identity.getUrl())
            && Objects.nonNull(identity.getPort());

        // Both key-value engine versions need the engine path plus a secret path and a key name
        // inside it.
        if (identity.getHashiCorpSecretsEngine() == HashiCorpSecretsEngine.KEY_VALUE_V1
            || identity.getHashiCorpSecretsEngine() == HashiCorpSecretsEngine.KEY_VALUE_V2) {
            return isAuthenticationDataValid
                && isServerAddressValid
                && StringUtils.isNotBlank(identity.getHashiCorpSecretsEnginePath())
                && StringUtils.isNotBlank(identity.getHashiCorpSecretPath())
                && StringUtils.isNotBlank(identity.getHashiCorpKeyName());
        } else if (identity.getHashiCorpSecretsEngine() == HashiCorpSecretsEngine.DATABASES) {
            // The databases engine needs the engine path and a role name instead of a secret path
            // and key name.
            return isAuthenticationDataValid
                && isServerAddressValid
                && StringUtils.isNotBlank(identity.getHashiCorpSecretsEnginePath())
                && StringUtils.isNotBlank(identity.getHashiCorpRoleName());
        }

        // Any engine other than these three, including a null engine, fails validation even when
        // every shared field is filled.
        return false;
    }
}
