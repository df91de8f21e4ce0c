/*
 * Checks SyncJob.KeystoreSyncTask when the KV Store holds a keystore password different from the
 * local file. Running the task is expected to copy the KV value into the file and stop the task
 * server with exit code 0. An immediate second run must not stop it again. TaskServer.stop is
 * overridden to record exit codes instead of stopping. The single-thread executor given to the
 * task is shut down and awaited before the asserts, so any work the task queued has finished.
 */
package com.splunk.dbx.server.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.Service;
import com.splunk.dbx.model.conf.Secret;
import com.splunk.dbx.model.repository.SecretKvStoreRepository;
import com.splunk.dbx.server.TaskServer;
import com.splunk.dbx.server.TaskServerHarness;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.StaticFilePaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostStandIn;

class SyncJobTest {

    @TempDir
    Path home;

    private final String splunkHome = System.getProperty("SPLUNK_HOME");

    @AfterEach
    void restoreSplunkHome() {
        System.setProperty("SPLUNK_HOME", splunkHome);
    }

    @Test
    void aKeystorePasswordChangedElsewhereIsWrittenHereAndRestartsTheServerOnce() throws Exception {
        // Must be set before StaticFilePaths resolves the keystore password path below.
        System.setProperty("SPLUNK_HOME", home.toString());
        Files.createDirectories(StaticFilePaths.getKeyStorePasswordPath().getParent());
        // The file and the KV Store get different texts, "encrypted-old" and "encrypted-new",
        // which are compared as plain strings and never decrypted.
        Files.writeString(StaticFilePaths.getKeyStorePasswordPath(), "encrypted-old");
        List<Integer> stops = new CopyOnWriteArrayList<>();
        // A CopyOnWriteArrayList is used because stop may be called from the executor thread while
        // the test thread reads the list.
        TaskServer taskServer = new TaskServer(null, null, null) {
            @Override
            public void stop(int exitCode) {
                stops.add(exitCode);
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (HostStandIn host = HostStandIn.start(home, 0, TaskServerHarness.SESSION_KEY)) {
            Service service = TaskServerHarness.service(host);
            // Creates the KV Store secrets collection before anything is saved into it.
            new SecurityFilesGenerator(service).initializeSecretsInKvStore();
            SecretKvStoreRepository kv = new SecretKvStoreRepository(service);
            kv.saveSecret(new Secret("identity", "passphrase"));
            kv.saveSecret(new Secret("keystore", "AAAA"));
            kv.saveSecret(new Secret("keystore_password", "encrypted-new"));
            SyncJob.KeystoreSyncTask task = new SyncJob.KeystoreSyncTask(executor, service, taskServer);

            task.run();
            // By the second run the file already equals the KV value, which is why the stops list
            // is expected to hold a single 0.
            task.run();
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        assertEquals("encrypted-new", Files.readString(StaticFilePaths.getKeyStorePasswordPath()));
        assertEquals(List.of(0), stops);
    }
}
