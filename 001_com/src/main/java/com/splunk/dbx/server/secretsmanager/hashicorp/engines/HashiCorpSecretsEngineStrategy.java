/*
 * Each secrets-engine strategy implements this contract: getSecret returns the secret for an
 * identity and token, getType names the engine served, and getErrorMessage reads a failed reply's
 * error text.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp.engines;

import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.jvnet.hk2.annotations.Contract;

import retrofit2.Response;

@Contract
public interface HashiCorpSecretsEngineStrategy {
    String getSecret(String accessToken, IdentityConf identityConf);
    HashiCorpSecretsEngine getType();

    default String getErrorMessage(Response<?> response) throws IOException {
        String error = "";
        // Try-with-resources closes the body after reading it; when there is no error body the
        // empty string is returned.
        try (ResponseBody errorBody = response.errorBody()) {
            if (errorBody != null) {
                error = errorBody.string();
            }
        }
        return error;
    }
}
