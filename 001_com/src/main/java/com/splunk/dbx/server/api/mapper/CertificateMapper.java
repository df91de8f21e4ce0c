package com.splunk.dbx.server.api.mapper;

import java.security.cert.X509Certificate;

import okhttp3.tls.Certificates;

/**
 * Writes a certificate in PEM, the form KeyStoreCertificateManager reads back when the
 * certificate is saved with a connection.
 */
public class CertificateMapper {

    public String x509CertificateToString(X509Certificate certificate) {
        return Certificates.certificatePem(certificate);
    }
}
