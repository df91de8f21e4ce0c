/*
 * Adds the properties that make a DB2 connection use SSL, pointing the trust store at the shared
 * keystore path and password. The password is supplied by the caller, not by the path utility.
 */
package com.splunk.dbx.connector.security;

import com.splunk.dbx.utils.StaticFilePaths;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Db2Strategy implements SSLStrategy {
    private static final Logger logger = LoggerFactory.getLogger(Db2Strategy.class);

    @Override
    public void defineSSLProperties(Properties properties, String keystorePassword) {
        logger.info("feature=db2 action=define_ssl_connection truststore={}", StaticFilePaths.getKeyStorePath());
        properties.setProperty("sslTrustStoreLocation", StaticFilePaths.getKeyStorePath().toString());
        properties.setProperty("sslTrustStorePassword", keystorePassword);
        // The flag is stored as the string "true", because Properties holds string values only.
        properties.setProperty("sslConnection", Boolean.toString(true));
    }
}
