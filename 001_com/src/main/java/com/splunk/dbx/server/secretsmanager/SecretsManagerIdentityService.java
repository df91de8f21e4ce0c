/*
 * Lists identities whose passwords live in an external secrets manager, fetches such a password
 * directly or while an identity is being updated, and refreshes a stored identity's password by
 * name.
 */
package com.splunk.dbx.server.secretsmanager;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.server.api.model.Identity;

import java.util.List;

public interface SecretsManagerIdentityService {
    List<Identity> getIdentitiesStoredInSecretsManager();

    void updatePasswordFromSecretsManager(String name) throws NotFoundException;

    String getPasswordFromSecretsManager(IdentityConf identityConf);

    String getPasswordFromSecretsManagerOnUpdate(IdentityConf identityConf) throws NotFoundException;

}
