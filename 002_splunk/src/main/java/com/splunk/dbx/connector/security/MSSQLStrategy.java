/*
 * Adds SQL Server driver properties that point the trust store at the shared keystore and require
 * an encrypted connection.
 */
package com.splunk.dbx.connector.security;

import com.splunk.dbx.utils.StaticFilePaths;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQLStrategy implements SSLStrategy {
    private static final Logger logger = LoggerFactory.getLogger(MSSQLStrategy.class);

    @Override
    public void defineSSLProperties(Properties properties, String keyStorePassword) {
        logger.debug("action=define_ssl_property_for_mssql trustStore path={}, ", StaticFilePaths.getKeyStorePath());
        properties.setProperty("trustStore", StaticFilePaths.getKeyStorePath().toString());
        properties.setProperty("trustStorePassword", keyStorePassword);
        // With trustServerCertificate false and encrypt true, the server certificate must be
        // validated against that trust store rather than accepted blindly.
        properties.setProperty("trustServerCertificate", "false");
        properties.setProperty("encrypt", "true");
    }
}
