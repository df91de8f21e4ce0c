/*
 * Fetches a database password from a databases secrets engine. getSecret builds an API client from
 * the identity's protocol, URL and port, and the private helper asks the configured engine path
 * for credentials of the configured role. The public method then returns the password field of the
 * reply. The request runs synchronously on the calling thread, and every failure surfaces as a
 * SecretsManagerException. getType lets the strategy provider file this class under DATABASES.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp.engines;

import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;
import com.splunk.dbx.server.httpclient.RetrofitClient;
import com.splunk.dbx.server.secretsmanager.SecretsManagerException;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpApi;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpDbResponse;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
@Slf4j
public class HashiCorpDatabasesSecretsEngineStrategy implements HashiCorpSecretsEngineStrategy {
    private final RetrofitClient retrofitClient;

    @Inject
    public HashiCorpDatabasesSecretsEngineStrategy(RetrofitClient retrofitClient) {
        this.retrofitClient = retrofitClient;
    }

    @Override
    public String getSecret(String accessToken, IdentityConf identityConf) {
        log.debug("action=get_hashicorp_databases_secret role_name={}", identityConf.getHashiCorpRoleName());
        // The client comes from the identity's own connection settings, so different identities
        // can point at different servers.
        HashiCorpApi hashiCorpApi = retrofitClient.getClient(
                identityConf.getProtocolType(), identityConf.getUrl(), identityConf.getPort(), HashiCorpApi.class);
        HashiCorpDbResponse response = getSecret(hashiCorpApi, accessToken, identityConf);
        return response.getPassword();
    }

    @Override
    public HashiCorpSecretsEngine getType() {
        return HashiCorpSecretsEngine.DATABASES;
    }

    private HashiCorpDbResponse getSecret(HashiCorpApi hashiCorpApi, String accessToken, IdentityConf identityConf) {
        String enginePath = identityConf.getHashiCorpSecretsEnginePath();
        String roleName = identityConf.getHashiCorpRoleName();
        Call<HashiCorpDbResponse> dbSecretCall = hashiCorpApi.getDbSecret(accessToken, enginePath, roleName);
        try {
            Response<HashiCorpDbResponse> dbSecretResponse = dbSecretCall.execute();
            // isSuccessful is true only for 2xx codes, so a 2xx reply with no body, such as 204,
            // is also treated as not found.
            if (!dbSecretResponse.isSuccessful() || dbSecretResponse.body() == null) {
                String error = getErrorMessage(dbSecretResponse);
                log.error(
                        "Unsuccessful get Databases secret from HashiCorp. Engine path: {}, role name: {}. Error: {}",
                        enginePath, roleName, error);
                throw new SecretsManagerException(MessageEnum.HASHICORP_DATABASES_NOT_FOUND_ERROR);
            }
            return dbSecretResponse.body();
        } catch (SecretsManagerException e) {
            throw e;
        } catch (Exception e) {
            log.error("An exception has occurred during get Databases secret from HashiCorp. Engine path: {}, role" +
                            " " +
                            "name: {}",
                    enginePath, roleName, e);
            throw new SecretsManagerException(MessageEnum.HASHICORP_REQUEST_ERROR);
        }
    }

}
