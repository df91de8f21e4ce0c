/*
 * Checks that a PUT to /keystore with a new password is stored in three places and then brings the
 * task server down. The test sends the request and waits until the server stops answering. It then
 * expects default.jks to open with the new password, local/secrets.conf to decrypt to it, and the
 * KV Store secret "keystore_password" to hold exactly the same text as that file. Last, it starts
 * a second server on the same home and expects /taskserver to answer 200.
 */
package com.splunk.dbx.server.api.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.dbx.model.conf.Secret;
import com.splunk.dbx.model.repository.SecretKvStoreRepository;
import com.splunk.dbx.server.TaskServerHarness;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreResourceTest {

    @TempDir
    Path home;

    @Test
    void aNewKeystorePasswordIsStoredEverywhereAndTheServerRestartsWithIt() throws Exception {
        Path keystore = TaskServerHarness.appFolder(home).resolve("keystore");
        try (TaskServerHarness server = TaskServerHarness.start(home)) {
            // The request is expected to answer 204 and then stop the server on its own, which
            // awaitStop waits for before any file is read.
            assertEquals(204, server.send("PUT", "/keystore", "{\"password\": \"new-pass\"}").statusCode());
            awaitStop(server);

            try (InputStream jks = Files.newInputStream(keystore.resolve("default.jks"))) {
                KeyStore.getInstance("JKS").load(jks, "new-pass".toCharArray());
            }
            String file = Files.readString(TaskServerHarness.appFolder(home).resolve("local/secrets.conf"));
            assertEquals("new-pass", TaskServerHarness.decrypt(home, file));
            String kv = new SecretKvStoreRepository(TaskServerHarness.service(server.host())).getSecrets().stream()
                    .filter(secret -> secret.getKey().equals("keystore_password")).map(Secret::getValue).findFirst().orElseThrow();
            // The KV Store value is compared with the raw file text, so both must hold the same
            // encrypted string and not just the same plaintext.
            assertEquals(file, kv);
        }
        // A fresh start on the same home shows the server can come up with the keystore and
        // password it left behind.
        try (TaskServerHarness server = TaskServerHarness.start(home)) {
            assertEquals(200, server.send("GET", "/taskserver", null).statusCode());
        }
    }

    /**
     * Polls /taskserver up to 100 times, 100 ms apart, about 10 seconds in all; any answer keeps
     * it waiting, and only an IOException (the server no longer accepting connections) ends the
     * wait.
     */
    private static void awaitStop(TaskServerHarness server) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                server.send("GET", "/taskserver", null);
            } catch (IOException stopped) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task server did not stop");
    }
}
