/*
 * Retrofit contract that fetches one account's secret from the CyberArk web service by AppID, Safe
 * and Object query parameters, plus extra query parameters taken from a map.
 */
package com.splunk.dbx.server.secretsmanager.cyberark;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface CyberArkApi {

    @GET("/AIMWebService/api/Accounts")
    Call<CyberArkAccountResponse> getAccount(@Query("AppID") String appId,
                                             @Query("Safe") String safe,
                                             @Query("Object") String object,
                                             @QueryMap Map<String, String> parameters);
}
