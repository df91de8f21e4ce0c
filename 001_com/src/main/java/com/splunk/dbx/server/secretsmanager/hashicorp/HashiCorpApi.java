/*
 * Retrofit contract for the HashiCorp Vault HTTP API. It has a login that posts role and secret
 * IDs under a configurable auth path and returns a client token. It also has three reads that send
 * that token in the X-Vault-Token header.
 */
package com.splunk.dbx.server.secretsmanager.hashicorp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface HashiCorpApi {

    @POST("/v1/auth/{authMethodPath}/login")
    Call<HashiCorpLoginResponse> login(@Path("authMethodPath") String authMethodPath,
                                       @Body HashiCorpLoginRequest loginRequest);

    /**
     * KV version 1 secrets live directly under the engine mount, e.g. engine kv and path db give
     * /v1/kv/db.
     */
    @GET("/v1/{secretsEnginePath}/{secretPath}")
    Call<HashiCorpKvV1Response> getKvSecretV1(@Header("X-Vault-Token") String secretToken,
                                              @Path("secretsEnginePath") String secretsEnginePath,
                                              @Path("secretPath") String secretPath);

    /**
     * KV version 2 adds a data segment after the mount, e.g. engine kv and path db give
     * /v1/kv/data/db.
     */
    @GET("/v1/{secretsEnginePath}/data/{secretPath}")
    Call<HashiCorpKvV2Response> getKvSecretV2(@Header("X-Vault-Token") String secretToken,
                                              @Path("secretsEnginePath") String secretsEnginePath,
                                              @Path("secretPath") String secretPath);

    /**
     * Reads static database credentials for the named role under the engine mount.
     */
    @GET("/v1/{secretsEnginePath}/static-creds/{roleName}")
    Call<HashiCorpDbResponse> getDbSecret(@Header("X-Vault-Token") String secretToken,
                                          @Path("secretsEnginePath") String secretsEnginePath,
                                          @Path("roleName") String roleName);
}
