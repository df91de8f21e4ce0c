/*
 * Builds the OkHttp client used for HTTPS REST calls: read, connect and whole-call timeouts of 15
 * seconds each, and HTTP/1.1 as the only protocol. When the settings carry a non-empty PEM
 * certificate, TLS trust comes from HandshakeCertificates holding just that certificate. Otherwise
 * the client keeps OkHttp's default trust.
 */
package com.splunk.dbx.server.httpclient;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;

class SecureOkHttpClient {
    private static final int READ_TIMEOUT = 15;
    private static final int CONNECT_TIMEOUT = 15;
    private static final int CALL_TIMEOUT = 15;

    OkHttpClient generateSecureOkHttpClient(ConnectionSettings connection) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .callTimeout(CALL_TIMEOUT, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1));

        // Certificates.decodeCertificatePem throws if the text is not a readable PEM certificate,
        // so a bad certificate fails client creation instead of every later call.
        if (containsCertificate(connection)) {
            HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(Certificates.decodeCertificatePem(connection.getCertificate()))
                    .build();
            clientBuilder.sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager());
        }

        return clientBuilder.build();
    }

    private static boolean containsCertificate(ConnectionSettings connection) {
        return connection.getCertificate() != null && !connection.getCertificate().equals("");
    }
}
