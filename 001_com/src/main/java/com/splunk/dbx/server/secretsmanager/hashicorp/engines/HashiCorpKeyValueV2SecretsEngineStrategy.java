/*
 * Reads one named value from a version 2 key/value secret. getSecret builds an API client from the
 * identity's protocol, URL and port, and the private fetch calls the version 2 endpoint with the
 * configured engine and secret path. getKeyValue then takes the configured key name from the
 * reply's key map. A thrown error ends as a request error, an unsuccessful or bodiless reply as
 * key/value not found, and an absent key as key-name not found, each as SecretsManagerException.
 * getType files this class under KEY_VALUE_V2.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp.engines;

import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;
import com.splunk.dbx.server.httpclient.RetrofitClient;
import com.splunk.dbx.server.secretsmanager.SecretsManagerException;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpApi;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpKvV2Response;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
@Slf4j
public class HashiCorpKeyValueV2SecretsEngineStrategy implements HashiCorpSecretsEngineStrategy {
    private final RetrofitClient retrofitClient;

    @Inject
    public HashiCorpKeyValueV2SecretsEngineStrategy(RetrofitClient retrofitClient) {
        this.retrofitClient = retrofitClient;
    }

    @Override
    public String getSecret(String accessToken, IdentityConf identityConf) {
        log.debug("action=get_hashicorp_key_value_v2_secret secret_path={} key_name={}",
                identityConf.getHashiCorpSecretPath(), identityConf.getHashiCorpKeyName());
        HashiCorpApi hashiCorpApi = retrofitClient.getClient(
                identityConf.getProtocolType(), identityConf.getUrl(), identityConf.getPort(), HashiCorpApi.class);
        HashiCorpKvV2Response response = getSecret(hashiCorpApi, accessToken, identityConf);
        // The key is extracted only once the fetch has succeeded, keeping a missing secret and a
        // missing key as separate errors.
        return getKeyValue(response, identityConf.getHashiCorpKeyName());
    }

    @Override
    public HashiCorpSecretsEngine getType() {
        return HashiCorpSecretsEngine.KEY_VALUE_V2;
    }

    private HashiCorpKvV2Response getSecret(HashiCorpApi hashiCorpApi, String accessToken, IdentityConf identityConf) {
        String enginePath = identityConf.getHashiCorpSecretsEnginePath();
        String secretPath = identityConf.getHashiCorpSecretPath();
        Call<HashiCorpKvV2Response> kvSecretCall = hashiCorpApi.getKvSecretV2(accessToken, enginePath, secretPath);
        try {
            Response<HashiCorpKvV2Response> kvSecretResponse = kvSecretCall.execute();
            // Any status outside 2xx, or a 2xx reply with no body, is reported as the secret not
            // being found.
            if (!kvSecretResponse.isSuccessful() || kvSecretResponse.body() == null) {
                String error = getErrorMessage(kvSecretResponse);
                log.error(
                        "Unsuccessful get K/V version 2 secret from HashiCorp. Engine path: {}, secret path: {}." +
                                " Error: {}",
                        enginePath, secretPath, error);
                throw new SecretsManagerException(MessageEnum.HASHICORP_KEY_VALUE_NOT_FOUND_ERROR);
            }
            return kvSecretResponse.body();
        } catch (SecretsManagerException e) {
            throw e;
        } catch (Exception e) {
            log.error(
                    "An exception has occurred during get K/V version 2 secret from HashiCorp. " +
                            "Engine path: {}, secret path: {}",
                    enginePath, secretPath, e);
            throw new SecretsManagerException(MessageEnum.HASHICORP_REQUEST_ERROR);
        }
    }

    private String getKeyValue(HashiCorpKvV2Response response, String keyName) {
        // The key must exist in a non-null map. For example, keys {user=a} with key name pass is
        // rejected. A key mapped to null passes the check and yields null.
        if (response.getKeys() != null && response.getKeys().containsKey(keyName)) {
            return (String) response.getKeys().get(keyName);
        } else {
            log.error("Not found key name: {} in HashiCorp K/V version 2 secret", keyName);
            throw new SecretsManagerException(MessageEnum.HASHICORP_KEY_NAME_NOT_FOUND_ERROR);
        }
    }
}
