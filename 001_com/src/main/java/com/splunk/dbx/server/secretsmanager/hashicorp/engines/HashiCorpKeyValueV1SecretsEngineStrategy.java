/*
 * Reads one named value from a version 1 key/value secret. getSecret builds an API client from the
 * identity's protocol, URL and port, and the private fetch loads the secret at the configured
 * engine and secret path. getKeyValue then picks the configured key name out of the returned key
 * map. The three failure cases raise different messages: a thrown error becomes a request error,
 * an unsuccessful or empty reply becomes key/value not found, and a missing key becomes key-name
 * not found. getType files this class under KEY_VALUE_V1.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp.engines;

import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;
import com.splunk.dbx.server.httpclient.RetrofitClient;
import com.splunk.dbx.server.secretsmanager.SecretsManagerException;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpApi;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpKvV1Response;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
@Slf4j
public class HashiCorpKeyValueV1SecretsEngineStrategy implements HashiCorpSecretsEngineStrategy {
    private final RetrofitClient retrofitClient;

    @Inject
    public HashiCorpKeyValueV1SecretsEngineStrategy(RetrofitClient retrofitClient) {
        this.retrofitClient = retrofitClient;
    }

    @Override
    public String getSecret(String accessToken, IdentityConf identityConf) {
        log.debug("action=get_hashicorp_key_value_v1_secret secret_path={} key_name={}",
                identityConf.getHashiCorpSecretPath(), identityConf.getHashiCorpKeyName());
        HashiCorpApi hashiCorpApi = retrofitClient.getClient(
                identityConf.getProtocolType(), identityConf.getUrl(), identityConf.getPort(), HashiCorpApi.class);
        HashiCorpKvV1Response response = getSecret(hashiCorpApi, accessToken, identityConf);
        // The key lookup runs only after a successful fetch, so a missing secret and a missing key
        // inside it are reported apart.
        return getKeyValue(response, identityConf.getHashiCorpKeyName());
    }

    @Override
    public HashiCorpSecretsEngine getType() {
        return HashiCorpSecretsEngine.KEY_VALUE_V1;
    }

    private HashiCorpKvV1Response getSecret(HashiCorpApi hashiCorpApi, String accessToken, IdentityConf identityConf) {
        String enginePath = identityConf.getHashiCorpSecretsEnginePath();
        String secretPath = identityConf.getHashiCorpSecretPath();
        Call<HashiCorpKvV1Response> kvSecretCall = hashiCorpApi.getKvSecretV1(accessToken, enginePath, secretPath);
        try {
            Response<HashiCorpKvV1Response> kvSecretResponse = kvSecretCall.execute();
            // Both non-2xx codes and a 2xx reply without a body count as a missing secret.
            if (!kvSecretResponse.isSuccessful() || kvSecretResponse.body() == null) {
                String error = getErrorMessage(kvSecretResponse);
                log.error(
                        "Unsuccessful get K/V version 1 secret from HashiCorp. Engine path: {}, secret path: {}." +
                                " Error: {}",
                        enginePath, secretPath, error);
                throw new SecretsManagerException(MessageEnum.HASHICORP_KEY_VALUE_NOT_FOUND_ERROR);
            }
            return kvSecretResponse.body();
        } catch (SecretsManagerException e) {
            throw e;
        } catch (Exception e) {
            log.error(
                    "An exception has occurred during get K/V version 1 secret from HashiCorp. " +
                            "Engine path: {}, secret path: {}",
                    enginePath, secretPath, e);
            throw new SecretsManagerException(MessageEnum.HASHICORP_REQUEST_ERROR);
        }
    }

    private String getKeyValue(HashiCorpKvV1Response response, String keyName) {
        // A null map and an absent key are handled alike. For example, keys {user=a} with key name
        // pass throws key-name not found. A key that is present with a null value passes the check
        // and returns null.
        if (response.getKeys() != null && response.getKeys().containsKey(keyName)) {
            return (String) response.getKeys().get(keyName);
        } else {
            log.error("Not found key name: {} in HashiCorp K/V version 1 secret", keyName);
            throw new SecretsManagerException(MessageEnum.HASHICORP_KEY_NAME_NOT_FOUND_ERROR);
        }
    }
}
