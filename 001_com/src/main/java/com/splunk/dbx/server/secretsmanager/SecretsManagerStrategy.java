/*
 * Contract for one secrets manager backend: getType gives the key it is registered under, and
 * getSecret returns the password for an identity.
 */
package com.splunk.dbx.server.secretsmanager;

import com.splunk.dbx.model.conf.IdentityConf;

import javax.validation.constraints.NotNull;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface SecretsManagerStrategy {
    String getSecret(@NotNull IdentityConf identityConf, @NotNull SecretsManagerCredentials credentials);
    String getType();
}
