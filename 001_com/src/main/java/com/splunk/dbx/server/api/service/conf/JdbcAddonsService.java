/*
 * Looks up the JDBC add-ons available for a given connection type.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.server.api.model.JdbcAddons;

import java.util.List;

public interface JdbcAddonsService {
    List<JdbcAddons> getAllByConnectionType(String connectionType);
}
