/*
 * Writes connection type, identity and connection stanzas into the app's default directory under a
 * temporary host home, starts a host there and reads the connection with ResolutionOptions.ALL.
 * The result must combine all three stanzas: the URL template filled from the connection and the
 * type, the identity's username, and its password decrypted under the passphrase written first.
 */
package com.splunk.dbx.model.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.Service;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;
import com.splunk.dbx.utils.StaticFilePaths;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostStandIn;

class ConnectionConfResolutionTest {

    @TempDir
    Path hostHome;

    @Test
    void resolvesAConnectionWithItsTypeAndItsIdentitysDecryptedPassword() throws Exception {
        Path passphrase = StaticFilePaths.getPassphrasePath();
        Files.createDirectories(passphrase.getParent());
        Files.writeString(passphrase, "test-passphrase\n");
        Path defaults = Files.createDirectories(hostHome.resolve("etc/apps/splunk_app_db_connect/default"));
        Files.writeString(defaults.resolve("db_connection_types.conf"),
                "[postgres]\njdbcUrlFormat = jdbc:postgresql://<host>:<port>/<database>\nport = 5432\n");
        Files.writeString(defaults.resolve("identities.conf"), "[pg user]\nusername = postgres\npassword = "
                + EncryptionManager.getInstance().encrypt("s3cret") + "\n");
        Files.writeString(defaults.resolve("db_connections.conf"),
                "[pg local]\nconnection_type = postgres\nhost = 127.0.0.1\ndatabase = test\nidentity = pg user\n");
        try (HostStandIn host = HostStandIn.start(hostHome, 0, "session-key")) {
            Service service = new SplunkServiceBuilder().withServerUrl(new URL("http://127.0.0.1:" + host.port()))
                    .withSessionKey("session-key").build();

            // Looks the connection up by its stanza name, which contains a space; orElseThrow
            // fails the test if the name is not found.
            ConnectionConf conf = new DefaultConfigurationRepository<>(ConnectionConf.class, service)
                    .get("pg local", ResolutionOptions.ALL).orElseThrow();

            assertEquals("jdbc:postgresql://127.0.0.1:5432/test", conf.buildJdbcUrlFromTemplate());
            assertEquals("postgres", conf.getUsername());
            assertEquals("s3cret", conf.getIdentity().getPassword());
        }
    }
}
