/*
 * Contract for turning a failed connection check's exception into a user-facing message, with a
 * shared formatter for the three-part failure text.
 */
package com.splunk.dbx.server.api.service.database;

public interface InvalidDatabaseConnectionStatusHandler {

    String interpretException(Exception exception);

    /**
     * Each heading sits on its own line and sections are split by a blank line, e.g. reason R,
     * diagnosis D and troubleshooting T give the reason heading, R, blank, Diagnosis heading, D,
     * blank, recommendation heading, T.
     */
    default String buildConnectionFailureMessage(String reason, String diagnosis, String troubleshooting) {
        return "Connection failure reason:" + System.lineSeparator() + reason + System.lineSeparator()
                + System.lineSeparator() + "Diagnosis:" + System.lineSeparator() + diagnosis + System.lineSeparator()
                + System.lineSeparator() + "Troubleshooting recommendation:" + System.lineSeparator() + troubleshooting;
    }
}
