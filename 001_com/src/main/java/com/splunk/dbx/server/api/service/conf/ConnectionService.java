/*
 * Extends the configuration contract for connections with a Kerberos health check, creation that
 * tolerates certificate failures, and lookup by identity.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.server.api.model.Connection;
import com.splunk.dbx.server.api.model.HealthStatus;

import java.util.List;

public interface ConnectionService extends ConfigService<Connection> {
    HealthStatus getKerberosConnectionHealth();

    Connection createIgnoringCertificateProblems(Connection connection);
    List<Connection> getActiveConnectionsByIdentity(String identityName);
}
