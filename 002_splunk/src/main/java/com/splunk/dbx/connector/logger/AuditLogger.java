package com.splunk.dbx.connector.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Audit logger is used for audit and debug purpose for both end users and developers.
 * For human readability, the final audit information is formatted in key-value pair.
 */
public final class AuditLogger {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);

    private static final String OPERATION = "operation";
    private static final String CONNECTION_NAME = "connection_name";
    private static final String STANZA_NAME = "stanza_name";

    private static final String SUCCESS_LOG = "state=success sql='{}'";
    private static final String ERROR_LOG = "state=error sql='{}' message='{}'";

    // statically blocks instantiation
    private AuditLogger() {

    }

    /**
     * MDC values are per thread. They tag logs from this thread until clearMDC runs on the same
     * thread.
     */
    public static void initMDC(String operation, String connectionName, String stanzaName) {
        MDC.put(OPERATION, operation);
        MDC.put(CONNECTION_NAME, connectionName);
        MDC.put(STANZA_NAME, stanzaName);
    }

    /**
     * Removes the audit keys from the MDC.
     */
    public static void clearMDC() {
        MDC.remove(OPERATION);
        MDC.remove(CONNECTION_NAME);
        MDC.remove(STANZA_NAME);
    }

    public static void success(String sql) {
        sql = replace(sql);
        logger.info(SUCCESS_LOG, sql);
    }

    public static void error(String sql, Throwable error) {
        sql = replace(sql);
        // error.getMessage() may be null, which shows as null in the message field.
        logger.info(ERROR_LOG, sql, error.getMessage());
    }

    /**
     * Removes single quotes, backslash-escaped quotes and double quotes so the SQL cannot close
     * the quoted sql='...' field early. For example, name = 'it\'s' becomes name = its. A null sql
     * throws NullPointerException.
     */
    public static String replace(String sql) {
        return sql.replaceAll("'|\\\\'|\"", "");
    }
}
