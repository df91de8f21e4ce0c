/*
 * Saves an identity through IdentityRepository on a host and reads it back with a second
 * repository. The stored password must differ from the plain text and must decrypt to it through
 * EncryptionManager.getInstance. The passphrase file has to be written before create, since the
 * stored text must decrypt under it.
 */
package com.splunk.dbx.model.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.splunk.Service;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;
import com.splunk.dbx.utils.StaticFilePaths;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostStandIn;

class IdentityRepositoryTest {

    @TempDir
    Path hostHome;

    @Test
    void storesThePasswordEncryptedSoThatTheEncryptionManagerDecryptsIt() throws Exception {
        // The passphrase file of the SPLUNK_HOME the build gives the tests.
        Path passphrase = StaticFilePaths.getPassphrasePath();
        Files.createDirectories(passphrase.getParent());
        Files.writeString(passphrase, "test-passphrase\n");
        // Only the app's empty default directory is created, so no identity exists before create.
        Files.createDirectories(hostHome.resolve("etc/apps/splunk_app_db_connect/default"));
        try (HostStandIn host = HostStandIn.start(hostHome, 0, "session-key")) {
            Service service = new SplunkServiceBuilder().withServerUrl(new URL("http://127.0.0.1:" + host.port()))
                    .withSessionKey("session-key").build();
            IdentityConf identity = new IdentityConf();
            identity.setName("pg user");
            identity.setUsername("postgres");
            identity.setPassword("s3cret");
            new IdentityRepository(service).create(identity);

            // A second repository reads the identity, so the password checked is the one the host
            // returned.
            String stored = new IdentityRepository(service).get("pg user").orElseThrow().getPassword();
            assertNotEquals("s3cret", stored);
            assertEquals("s3cret", EncryptionManager.getInstance().decrypt(stored));
        }
    }
}
