/*
 * Fetches a password from CyberArk for a configured identity. getSecret builds a Retrofit client
 * from the identity's protocol, URL and port and the credentials' certificate. It then has
 * getAccount run one blocking request with the identity's app ID, safe and object. A non-2xx
 * status, an empty body or any exception during the request becomes a SecretsManagerException.
 * Otherwise the password of the parsed response is returned.
 */
package com.splunk.dbx.server.secretsmanager.cyberark;

import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.server.httpclient.RetrofitClient;
import com.splunk.dbx.server.secretsmanager.SecretsManagerCredentials;
import com.splunk.dbx.server.secretsmanager.SecretsManagerException;
import com.splunk.dbx.server.secretsmanager.SecretsManagerStrategy;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

@Slf4j
@Singleton
public class CyberArkSecretsManagerStrategy implements SecretsManagerStrategy {

    private final RetrofitClient retrofitClient;

    @Inject
    public CyberArkSecretsManagerStrategy(RetrofitClient retrofitClient) {
        this.retrofitClient = retrofitClient;
    }

    @Override
    public String getSecret(IdentityConf identityConf, SecretsManagerCredentials secretsManagerCredentials) {
        log.debug("action=get_password_from_cyber_ark app_id={} safe={} object={}", identityConf.getAppId(), identityConf.getSafe(), identityConf.getObject());

        // Unlike the HashiCorp strategy, this client overload also receives the certificate from
        // the current credentials.
        CyberArkApi cyberArkApi =
                retrofitClient.getClient(identityConf.getProtocolType(),
                        identityConf.getUrl(),
                        identityConf.getPort(),
                        secretsManagerCredentials.getCertificate(),
                        CyberArkApi.class);

        CyberArkAccountResponse cyberArkAccountResponse = getAccount(cyberArkApi, identityConf);
        return cyberArkAccountResponse.getPassword();
    }

    @Override
    public String getType() {
        return IdentityType.CYBER_ARK.getValue();
    }

    private CyberArkAccountResponse getAccount(CyberArkApi cyberArkApi, IdentityConf identityConf) {
        String appId = identityConf.getAppId();
        String safe = identityConf.getSafe();
        String object = identityConf.getObject();

        // The empty map adds no query parameters beyond AppID, Safe and Object.
        Call<CyberArkAccountResponse> accountCall = cyberArkApi.getAccount(appId, safe, object, Collections.emptyMap());
        try {
            // execute blocks the calling thread until a response arrives or an exception is
            // thrown.
            Response<CyberArkAccountResponse> accountResponse = accountCall.execute();
            // A 2xx reply with no body counts as a failure too, so getSecret never calls
            // getPassword on a null response.
            if (!accountResponse.isSuccessful() || accountResponse.body() == null) {
                String error = getErrorMessage(accountResponse);
                log.error("Unsuccessful response from CyberArk with error {} for Safe - {}, Object - {}, AppId - {}", error, safe, object, appId);
                throw new SecretsManagerException(MessageEnum.CYBERARK_NOT_FOUND_ERROR);
            }

            return accountResponse.body();

        } catch (SecretsManagerException e) {
            throw e;
        } catch (Exception e) {
            log.error("Unexpected exception while executing a request to CyberArk for Safe - {}, Object - {}, AppId - {}",
                    safe, object, appId, e);
            throw new SecretsManagerException(MessageEnum.CYBERARK_REQUEST_ERROR);
        }
    }

    /**
     * Reads the error body as text and closes it through try-with-resources; it returns an empty
     * string when there is no error body. An IOException while reading goes to the caller's
     * generic catch.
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
}
