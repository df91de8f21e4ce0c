/*
 * Runs two background checks every 30 seconds, starting immediately, on a private single-thread
 * daemon scheduler. The first compares the locally held keystore password with the
 * keystore_password secret from the KV store and stops the task server when they differ. The
 * second hashes driver jars and asks the DriverService to rescan when any jar is new or changed.
 * With a single thread the two tasks never overlap, and only that thread touches the driver task's
 * hash map.
 */
package com.splunk.dbx.server.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.splunk.Service;
import com.splunk.dbx.logging.TraceIdTaskDecorator;
import com.splunk.dbx.model.conf.Secret;
import com.splunk.dbx.model.repository.SecretKvStoreRepository;
import com.splunk.dbx.server.TaskServer;
import com.splunk.dbx.service.driver.DriverService;
import com.splunk.dbx.service.driver.DriverServiceImpl;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.StaticFilePaths;

import io.dropwizard.lifecycle.Managed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncJob implements Managed {

    private final static Logger logger = LoggerFactory.getLogger(SyncJob.class);
    /**
     * Daemon threads do not keep the JVM alive, and ThreadFactoryBuilder fills the name format
     * with a counter, for example Sync-job0.
     */
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
        .setNameFormat("Sync-job%s")
        .setDaemon(true)
        .build());
    private final KeystoreSyncTask keystoreSyncTask;
    private final DriverRefreshTask driverRefreshTask;

    public SyncJob(final ExecutorService executorService, Service splunkService,
                   final TaskServer taskserver, final DriverService driverService) {
        // The executorService passed in is not used for scheduling. The keystore task uses it only
        // to stop the task server away from the scheduler thread.
        this.keystoreSyncTask = new KeystoreSyncTask(executorService, splunkService, taskserver);
        this.driverRefreshTask = new DriverRefreshTask(driverService);
    }

    @Override
    public void start() {
        logger.info("action=start_sync_job");
        executor.scheduleAtFixedRate(
            new TraceIdTaskDecorator(keystoreSyncTask),
            0L,
            30L,
            TimeUnit.SECONDS);
        executor.scheduleAtFixedRate(
            new TraceIdTaskDecorator(driverRefreshTask),
            0L,
            30L,
            TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        logger.info("action=stop_sync_job");
        // With ScheduledThreadPoolExecutor's default policy, shutdown cancels the pending periodic
        // runs but lets a run in progress finish.
        executor.shutdown();
    }

    static class KeystoreSyncTask implements Runnable {

        private final static Logger logger = LoggerFactory.getLogger(KeystoreSyncTask.class);
        private final SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator();
        private final TaskServer taskServer;
        private final ExecutorService executorService;
        private final SecretKvStoreRepository secretKVStoreRepository;


        public KeystoreSyncTask(ExecutorService executorService, Service splunkService, TaskServer taskServer) {
            this.executorService = executorService;
            this.taskServer = taskServer;
            this.secretKVStoreRepository = new SecretKvStoreRepository(splunkService);
        }

        @Override
        public void run() {
            try {
                logger.debug("action=running_keystore_sync");
                final List<Secret> secrets = secretKVStoreRepository.getSecrets();
                // The local password is fetched before dumpSecretConfig is called with the fresh
                // secrets, so the comparison uses the value read before this run's dump.
                Optional<String> rawPassword = securityFilesGenerator.getKeystorePassword();
                securityFilesGenerator.dumpSecretConfig(secrets);
                Optional<Secret> keystorePassword = secrets.stream()
                    .filter(t -> t.getKey().equals("keystore_password")).findFirst();
                // A stop happens only when both values exist and differ. If there is no local
                // password or no keystore_password secret, nothing happens.
                if (rawPassword.isPresent() && keystorePassword.isPresent()
                    && !rawPassword.get().equals(keystorePassword.get().getValue())) {
                    logger.info("Detected keystore password change, restarting task server");
                    // The stop is handed to the other executor so this scheduler thread returns at
                    // once instead of waiting on taskServer.stop.
                    executorService.submit(() -> {
                        try {
                            taskServer.stop(0);
                        } catch (Exception e1) {
                            logger.error("action=task_server_stop_process_interrupted", e1);
                        }
                    });
                }
            } catch (Exception e) {
                // Catching here keeps the periodic task alive, because an exception escaping run
                // would cancel all later executions.
                logger.error("Error while dumping config", e);
            }
        }
    }

    static class DriverRefreshTask implements Runnable {

        private final static Logger logger = LoggerFactory.getLogger(DriverRefreshTask.class);
        /**
         * Holds the SHA-256 of each jar seen, keyed by path. It persists across runs so each run
         * compares against the previous one, and entries are only ever added or replaced.
         */
        private final Map<Path, byte[]> hashes = new HashMap<>();
        private final DriverService driverService;

        public DriverRefreshTask(DriverService driverService) {
            this.driverService = driverService;
        }

        /**
         * An exception during a run, such as an I/O error while reading a jar, is logged and the
         * next scheduled run tries again.
         */
        @Override
        public void run() {
            try {
                logger.debug("action=running_driver_refresh");
                if (detectChanges()) {
                    logger.info("action=reloading_drivers");
                    // On the first run every jar is absent from the map, so the drivers are
                    // rescanned once at startup if any jar exists.
                    driverService.rescan();
                }
            } catch (Exception e) {
                logger.error("Error while refreshing drivers", e);
            }
        }

        private boolean detectChanges()
            throws NoSuchAlgorithmException, IOException {

            // One digest serves every jar because digest(byte[]) resets it after each call.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            List<File> driverDirs = getDriverDirs();

            boolean changesDetected = false;

            for (File file : driverDirs) {
                // Matches any name ending in "jar". listFiles returns null for a missing or
                // unreadable directory, and such a directory is skipped.
                File[] jars = file.listFiles((dir, name) -> name.endsWith("jar"));
                if (jars != null) {
                    for (File jar : jars) {
                        // The flag is passed through instead of returning early, so every jar is
                        // still hashed and stored in this run. Example: unchanged A gives false,
                        // changed B makes it true, and a later unchanged C keeps it true.
                        changesDetected = checkForChanges(digest, changesDetected, jar);
                    }
                }
            }
            return changesDetected;
        }

        private boolean checkForChanges(MessageDigest digest, boolean changesDetected, File jar)
            throws IOException {
            // The whole jar is read into memory. An IOException ends this scan and is logged by
            // run's catch.
            byte[] newHash = digest.digest(Files.readAllBytes(jar.toPath()));

            if (!hashes.containsKey(jar.toPath())) {
                changesDetected = true;
            }

            if (hashes.containsKey(jar.toPath())) {
                byte[] oldHash = hashes.get(jar.toPath());
                if (!Arrays.equals(oldHash, newHash)) {
                    changesDetected = true;
                }
            }

            // The hash is stored after the comparison so the next run compares against this run's
            // value.
            hashes.put(jar.toPath(), newHash);
            return changesDetected;
        }

        @NotNull
        private List<File> getDriverDirs() {
            List<File> driverDirs = new ArrayList<>();
            // Each app folder accepted by driverAddonFilter contributes its lib/dbxdrivers
            // subfolder. requireNonNull throws if the apps folder cannot be listed, and run logs
            // that error.
            for (File file : Objects.requireNonNull(StaticFilePaths.getAppsPath().toFile()
                .listFiles(DriverServiceImpl.driverAddonFilter()))) {
                driverDirs.add(Paths.get(file.getAbsolutePath(), "lib", "dbxdrivers").toFile());
            }
            driverDirs.add(StaticFilePaths.getDriversFolder().toFile());
            return driverDirs;
        }
    }
}
