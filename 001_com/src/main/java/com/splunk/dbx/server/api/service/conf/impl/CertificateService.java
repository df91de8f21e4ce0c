/*
 * Fetches the X.509 certificate that a server presents over HTTPS for a given host and port.
 * getCertificate builds an https URL, then opens and connects an HttpsURLConnection. It reads the
 * peer's certificate chain and disconnects in a finally block, so the connection is closed even
 * when reading fails. Each failure (malformed URL, I/O error while connecting, unverified peer) is
 * logged and rethrown as a WebApplicationException with a short message.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.ws.rs.WebApplicationException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CertificateService {
    /**
     * The only scheme prepareUrl uses, which is what lets openHttpsConnection cast to
     * HttpsURLConnection.
     */
    public static final String SECURE_PROTOCOL = "https";

    public X509Certificate getCertificate(String host, String port) {
        URL url = prepareUrl(host, port);
        HttpsURLConnection connection = openHttpsConnection(url);
        try {
            return getServerCertificate(connection);
        } finally {
            // Runs whether or not reading the certificate succeeded, releasing the connection
            // opened above.
            connection.disconnect();
        }
    }

    /* Will return first certificate in the chain.
    *  We use ServerCertificates(chain). Thus first certificate will service's certificate itself
    * */
    private X509Certificate getServerCertificate(HttpsURLConnection connection) {
        try {
            // Throws SSLPeerUnverifiedException when the peer's identity was not established
            // during the handshake; that case is handled below.
            Certificate[] certs = connection.getServerCertificates();
            Certificate certificate = Optional.ofNullable(certs[0])
                    .orElseThrow(
                            () -> new WebApplicationException("Was not able to acquire certificate")
                    );
            // The cast relies on the leaf certificate of an HTTPS server being an X.509
            // certificate.
            return (X509Certificate) certificate;
        } catch (SSLPeerUnverifiedException e) {
            log.error("action=get_server_certificate message=peer was not able to identify itself", e);
            throw new WebApplicationException("Peer was not able to identify itself");
        }
    }

    private HttpsURLConnection openHttpsConnection(URL url) {
        try {
            // The cast is valid only because prepareUrl always builds an https URL.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            // connect performs the TLS handshake here, so handshake and network failures surface
            // as IOException in this method rather than while reading certificates.
            httpsURLConnection.connect();
            return httpsURLConnection;
        } catch (IOException e) {
            log.error("action=open_https_connection message=was not able to open https connection", e);
            throw new WebApplicationException("Problem occurred during opening connection");
        }
    }

    private URL prepareUrl(String host, String port) {
        try {
            // Host and port are joined as text with no validation, so malformed input is caught
            // only by the URL constructor.
            return new URL(SECURE_PROTOCOL + "://" + host + ":" + port);
        } catch (MalformedURLException e) {
            log.error("action=prepare_url message=failed to prepare URL from " +
                    " host - {} and port - {}", host, port, e);
            throw new WebApplicationException("Malformed URL has occurred");
        }
    }
}
