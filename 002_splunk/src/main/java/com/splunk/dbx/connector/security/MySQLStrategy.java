/*
 * Adds MySQL driver properties that validate the server certificate against the shared keystore,
 * using the password the caller supplies.
 */
package com.splunk.dbx.connector.security;

import com.splunk.dbx.utils.StaticFilePaths;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLStrategy implements SSLStrategy {
    private static final Logger logger = LoggerFactory.getLogger(MySQLStrategy.class);

    @Override
    public void defineSSLProperties(Properties properties, String keyStorePassword) {
        logger.debug("action=define_ssl_property_for_mysql trustStore path={}, ", StaticFilePaths.getKeyStorePath());
        // The path gets a "file:" prefix because this property takes a URL, while the other
        // strategies use the plain path string.
        properties.setProperty("trustCertificateKeyStoreUrl", "file:" + StaticFilePaths.getKeyStorePath());
        properties.setProperty("trustCertificateKeyStorePassword", keyStorePassword);
        properties.setProperty("verifyServerCertificate", "true");
    }
}
