/*
 * Builds Retrofit REST clients that decode bodies with Jackson. Each getClient call turns the
 * protocol string, host, port and optional certificate into ConnectionSettings, uses its URL as
 * the base URL, and for HTTPS plugs in an OkHttp client from SecureOkHttpClient. Nothing is cached
 * between calls, so each call returns a new client proxy for the requested interface.
 */
package com.splunk.dbx.server.httpclient;

import javax.inject.Singleton;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@Singleton
public class RetrofitClient {

    /**
     * Passes an empty certificate, which getConnection treats as absent, so an HTTPS client built
     * this way uses the platform's default trust.
     */
    public <T> T getClient(String protocolType, String restHost, int restPort, Class<T> clientClass) {
        return getClient(protocolType, restHost, restPort, "", clientClass);
    }

    public <T> T getClient(String protocolType, String restHost, int restPort, String certificate, Class<T> clientClass) {
        ConnectionSettings connection = getConnection(protocolType, restHost, restPort, certificate);
        Retrofit.Builder clientBuilder = new Retrofit.Builder()
                .baseUrl(connection.getUrl())
                .addConverterFactory(JacksonConverterFactory.create());

        // Only HTTPS gets the custom OkHttp client with its timeouts and optional trusted
        // certificate; HTTP keeps Retrofit's default client.
        if (connection.getProtocol() == ConnectionSettings.Protocol.HTTPS) {
            clientBuilder
                    .client(new SecureOkHttpClient().generateSecureOkHttpClient(connection))
                    .build();
        }

        return clientBuilder.build().create(clientClass);
    }

    private ConnectionSettings getConnection(String protocolType, String host, Integer port, String certificate) {
        ConnectionSettings.ConnectionSettingsBuilder connectionSettingsBuilder = ConnectionSettings.builder()
                .domain(host)
                .port(port);

        // The match is exact and case-sensitive: null or "http" selects HTTP, while anything else,
        // such as "https", "HTTP" or "ftp", selects HTTPS.
        if (protocolType == null || ConnectionSettings.Protocol.HTTP.getValue().equals(protocolType)) {
            connectionSettingsBuilder.protocol(ConnectionSettings.Protocol.HTTP);
        } else {
            connectionSettingsBuilder.protocol(ConnectionSettings.Protocol.HTTPS);
        }

        if (isCertificatePresent(certificate)) {
            connectionSettingsBuilder.certificate(certificate);
        }

        return connectionSettingsBuilder.build();
    }

    private boolean isCertificatePresent(String certificate) {
        return certificate != null && !certificate.equals("");
    }
}
