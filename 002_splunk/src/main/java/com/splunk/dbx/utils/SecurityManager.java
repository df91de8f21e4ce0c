/*
 * Sets the JVM's default SSL trust store properties to the app keystore. The JSSE default context
 * reads them when it is first created, so initialize must run before the first TLS connection.
 */
package com.splunk.dbx.utils;

import javax.net.ssl.HostnameVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Points the JVM's default trust store at the app's keystore.
 */
public final class SecurityManager {

    private static final Logger logger = LoggerFactory.getLogger(SecurityManager.class);

    private SecurityManager() {
    }

    public static void initialize(String keystorePassword) {
        // Resolved from SPLUNK_HOME on each call through StaticFilePaths.
        String keystorePath = StaticFilePaths.getKeyStorePath().toString();
        System.setProperty("javax.net.ssl.trustStore", keystorePath);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        // A null password leaves the property untouched, so any value set earlier stays in force.
        if (keystorePassword != null) {
            System.setProperty("javax.net.ssl.trustStorePassword", keystorePassword);
        }
        logger.info("action=initialize_security_manager trustStore={}", keystorePath);
    }

    public static HostnameVerifier getTrustingHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
