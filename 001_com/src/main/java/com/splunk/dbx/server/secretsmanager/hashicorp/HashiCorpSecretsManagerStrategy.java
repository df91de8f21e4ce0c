/*
 * Reads a secret from HashiCorp Vault in two steps. First it logs in at the configured auth path
 * with the role and secret IDs from the credentials. Then it hands the returned client token and
 * the identity to an engine-specific strategy, chosen by the identity's secrets engine. A failed
 * login, including a 2xx reply without a token, raises SecretsManagerException with a
 * bad-credentials message. Exceptions during the login call raise one with a request-error
 * message.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp;

import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.server.httpclient.RetrofitClient;
import com.splunk.dbx.server.secretsmanager.SecretsManagerCredentials;
import com.splunk.dbx.server.secretsmanager.SecretsManagerException;
import com.splunk.dbx.server.secretsmanager.SecretsManagerStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.engines.HashiCorpSecretsEngineStrategyProvider;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

@Slf4j
@Singleton
public class HashiCorpSecretsManagerStrategy implements SecretsManagerStrategy {

    private final HashiCorpSecretsEngineStrategyProvider secretsEngineStrategyProvider;
    private final RetrofitClient retrofitClient;

    @Inject
    public HashiCorpSecretsManagerStrategy(HashiCorpSecretsEngineStrategyProvider secretsEngineStrategyProvider,
                                           RetrofitClient retrofitClient) {
        this.secretsEngineStrategyProvider = secretsEngineStrategyProvider;
        this.retrofitClient = retrofitClient;
    }

    @Override
    public String getSecret(IdentityConf identityConf, SecretsManagerCredentials secretsManagerCredentials) {
        log.debug("action=get_secret_from_hashicorp secrets_engine={} secrets_engine_path={}",
                identityConf.getHashiCorpSecretsEngine(), identityConf.getHashiCorpSecretsEnginePath());
        // This client overload takes no certificate, unlike the one the CyberArk strategy uses.
        HashiCorpApi hashiCorpApi = retrofitClient.getClient(identityConf.getProtocolType(),
                identityConf.getUrl(),
                identityConf.getPort(),
                HashiCorpApi.class);

        // Login must come first because the engine strategy needs its client token. A new login
        // runs on every getSecret call, so no token is kept between calls.
        HashiCorpLoginResponse loginResponse = authenticate(hashiCorpApi,
                identityConf.getHashiCorpAuthMethodPath(),
                secretsManagerCredentials);

        // Engine selection and the secret read run outside authenticate's try block, so their
        // exceptions are not wrapped here.
        return secretsEngineStrategyProvider
                .provide(identityConf.getHashiCorpSecretsEngine())
                .getSecret(loginResponse.getClientToken(), identityConf);
    }

    @Override
    public String getType() {
        return IdentityType.HASHICORP.getValue();
    }

    private HashiCorpLoginResponse authenticate(HashiCorpApi hashiCorpApi,
                                                String authMethodPath,
                                                SecretsManagerCredentials secretsManagerCredentials) {
        HashiCorpLoginRequest loginRequest = new HashiCorpLoginRequest(secretsManagerCredentials.getRoleId(),
                secretsManagerCredentials.getSecretId());
        Call<HashiCorpLoginResponse> loginCall = hashiCorpApi.login(authMethodPath, loginRequest);
        try {
            Response<HashiCorpLoginResponse> loginResponse = loginCall.execute();
            // Fails unless the status is 2xx, a body is present and it carries a client token; the
            // error body is read only for the log.
            if (!isAuthenticated(loginResponse)) {
                String error = getErrorMessage(loginResponse);
                log.error("Unsuccessful login to HashiCorp. Authentication path: {}. Error: {}", authMethodPath, error);
                throw new SecretsManagerException(MessageEnum.HASHICORP_BAD_CREDENTIALS_ERROR);
            }

            return loginResponse.body();

        } catch (SecretsManagerException e) {
            throw e;
        } catch (Exception e) {
            log.error("An exception has occurred during login to HashiCorp. Authentication path: {}", authMethodPath, e);
            throw new SecretsManagerException(MessageEnum.HASHICORP_REQUEST_ERROR);
        }
    }

    /**
     * Returns the error body as text, or an empty string if there is none, and closes it
     * afterwards. An IOException while reading reaches authenticate's generic catch.
     */
    private String getErrorMessage(Response<?> response) throws IOException {
        String error = "";
        try (ResponseBody errorBody = response.errorBody()) {
            if (errorBody != null) {
                error = errorBody.string();
            }
        }
        return error;
    }

    /**
     * The && operators short-circuit, so getClientToken is called only after body() is known to be
     * non-null.
     */
    private boolean isAuthenticated(Response<HashiCorpLoginResponse> loginResponse) {
        return loginResponse.isSuccessful()
                && loginResponse.body() != null
                && loginResponse.body().getClientToken() != null;
    }
}
