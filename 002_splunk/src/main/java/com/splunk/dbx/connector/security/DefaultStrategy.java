/*
 * Fallback SSL strategy for connection types that have none: it only logs a message and leaves the
 * properties unchanged.
 */
package com.splunk.dbx.connector.security;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStrategy implements SSLStrategy {
    private static final Logger logger = LoggerFactory.getLogger(DefaultStrategy.class);

    @Override
    public void defineSSLProperties(Properties properties, String keyStorePassword) {
        logger.info("SSL strategy doesn't exist for the current connection");
    }
}
