/*
 * Adds Oracle SSL trust store properties that point at the shared keystore file and unlock it with
 * the caller's password.
 */
package com.splunk.dbx.connector.security;

import com.splunk.dbx.utils.StaticFilePaths;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleStrategy implements SSLStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OracleStrategy.class);

    @Override
    public void defineSSLProperties(Properties properties, String keyStorePassword) {
        logger.debug("action=define_ssl_property_for_oracle trustStore path={}, ", StaticFilePaths.getKeyStorePath());
        properties.setProperty("javax.net.ssl.trustStore", StaticFilePaths.getKeyStorePath().toString());
        // Declaring the type as JKS means the keystore file must be in JKS format for this
        // connection to open.
        properties.setProperty("javax.net.ssl.trustStoreType", "JKS");
        properties.setProperty("javax.net.ssl.trustStorePassword", keyStorePassword);
    }
}
