/*
 * Runs a long-lived TCP server on the loopback address that serves each accepted connection as one
 * dbxquery command. The accept loop in run hands sockets to a queue that holds at most two. A
 * single controller thread polls that queue, checks watched files for timestamp changes, and
 * submits each socket to a fixed worker pool sized by maxParallelQuery. Each worker's command
 * reads its input from the socket and writes its results back to it. All workers share one
 * DbxQueryCache, so loaded drivers and the flush batch size carry across requests. A detected file
 * change calls stop, which clears the flag both loops check and shuts down both executors.
 */
package com.splunk.dbx.command;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.splunk.search.command.SearchCommand;

import io.dropwizard.configuration.EnvironmentVariableLookup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbxQueryServer {
    private static final Logger logger = LoggerFactory.getLogger(DbxQueryServer.class);

    /**
     * Passed to each command as the only element of its argument array.
     */
    private final String keystorePassword;
    private final DbxQueryServerConf conf;
    /**
     * Checked by the accept loop and the controller loop; stop flips it to false once.
     */
    private final AtomicBoolean running;
    private final AtomicInteger workerId;
    /**
     * The capacity of two keeps accepted sockets from piling up: doRun waits up to 4 seconds for
     * space, then closes the socket.
     */
    private final BlockingQueue<Socket> requests;
    private final ExecutorService workers;
    private final ExecutorService workerController;
    private final DbxQueryCache cache;
    /**
     * Only handleQuery uses this map, and handleQuery runs only on the controller thread, so one
     * thread reads and writes it.
     */
    private final Map<String, Long> lastModified;

    /**
     * Reads the YAML configuration and expands environment variables in the logback path and the
     * drivers folder. The controller starts polling here, before run is called.
     */
    public DbxQueryServer(String keystorePassword, String confPath) throws IOException {
        this.keystorePassword = keystorePassword;
        running = new AtomicBoolean(true);
        requests = new LinkedBlockingQueue<>(2);
        cache = new DbxQueryCache(this.keystorePassword);
        lastModified = new HashMap<>();

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        conf = mapper.readValue(new File(confPath), DbxQueryServerConf.class);

        StringSubstitutor substitutor = new StringSubstitutor(new EnvironmentVariableLookup());
        setupLogger(substitutor.replace(conf.getLogbackConfigurationFile()));

        String driversFolder = substitutor.replace(conf.getDriversFolder());
        cache.setDriversFolder(Paths.get(driversFolder));
        cache.setFlushBatchSize(conf.getFlushBatchSize());

        workerId = new AtomicInteger(0);
        // Daemon threads do not keep the JVM running once the main thread ends.
        workers = Executors.newFixedThreadPool(conf.getMaxParallelQuery(), r -> {
            Thread newThread = Executors.defaultThreadFactory().newThread(r);
            newThread.setDaemon(true);
            newThread.setName("DBX-QUERY-WORKER-" + workerId.getAndIncrement());
            return newThread;
        });

        workerController = Executors.newSingleThreadExecutor(r -> {
            Thread newThread = Executors.defaultThreadFactory().newThread(r);
            newThread.setDaemon(true);
            newThread.setName("DBX-QUERY-WORKER-CONTROLLER");
            return newThread;
        });

        workerController.submit(() -> {
            while (running.get()) {
                try {
                    // The 10-second timeout lets the loop recheck the running flag even when no
                    // requests arrive.
                    Socket sock = requests.poll(10, TimeUnit.SECONDS);
                    if (sock != null) {
                        handleQuery(sock);
                    }
                } catch (InterruptedException e) {
                    logger.warn("action=dbxquery_server, message=if interrupted while waiting");
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    public void run() throws IOException {
        // the "port" system property takes precedence over the configured port
        int port = Integer.parseInt(System.getProperty("port", "" + conf.getPort()));
        logger.info("action=dbxquery_server_starts with max parallel {} dbxquery requests and listening on port {}",
                conf.getMaxParallelQuery(), port);
        // A backlog of 50 pending connections, bound to the loopback interface so only local
        // processes can connect.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            // An IOException from one accept or hand-off is logged and the loop continues with the
            // next connection.
            while (running.get()) {
                try {
                    doRun(server);
                } catch (IOException e) {
                    logger.error("action=dbxquery_server_run_failed", e);
                }
            }
        }

        logger.info("action=dbxquery_server_ends");
    }

    private void doRun(ServerSocket server) throws IOException {
        Socket sock = server.accept();
        try {
            logger.info("action=dbxquery_server got request");
            boolean success = requests.offer(sock, 4, TimeUnit.SECONDS);
            if (!success) {
                logger.warn("action=dbxquery_server_run warn=waiting_time_elapsed message=Specified waiting time was "
                        + "elapsed before space was available");
                closeSocket(sock);
            }
        } catch (InterruptedException e) {
            // set the thread interruption status.
            logger.error("action=dbxquery_server_queue_full, dropping the query request");
            closeSocket(sock);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the change check before every dispatch. On a change, the request that found it is
     * closed unserved and the server begins shutting down.
     */
    private void handleQuery(Socket sock) {
        if (checkConfFileChanges()) {
            logger.info("action=dbxquery_server tearing down after detecting dbxquery vmopts' change");
            stop();
            closeSocket(sock);
            return;
        }

        workers.submit(() -> {
            try {
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                String[] args = {keystorePassword};
                DbxQueryCommand generator = DbxQueryCommand.newQueryCommand(args, cache);
                SearchCommand cmd = DbxQueryCommand.newSearchCommand(generator, in, out);
                DbxQueryCommand.runCommand(cmd);
            } catch (Exception e) {
                logger.error("action=dbxquery_server_worker_failed", e);
            } finally {
                // The socket is closed once the command finishes or fails, which ends the client's
                // stream.
                closeSocket(sock);
            }
        });
    }

    /**
     * The first check of a file only records its timestamp, so a change is reported only on a
     * later request. Both watched paths are resolved under the SPLUNK_HOME environment variable.
     */
    private boolean checkConfFileChanges() {
        String splunkHome = System.getenv("SPLUNK_HOME");
        List<String> files = new ArrayList<>();
        files.add("secrets.conf");

        for (String fileName : files) {
            Path confFile = Paths.get(splunkHome, "etc", "apps", "splunk_app_db_connect", "local", fileName);
            try {
                if (updateLastModified(confFile)) {
                    return true;
                }
            } catch (Exception ignored) {
                logger.warn("action=handle_query message=Socket was not close gracefully");
            }
        }

        // also watch dbxquery.vmopts
        Path confFile = Paths.get(splunkHome, "etc", "apps", "splunk_app_db_connect", "jars", "dbxquery.vmopts");
        try {
            return updateLastModified(confFile);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * File.lastModified returns 0 for a missing file. For example, a first call with the file
     * missing stores 0 and returns false; once the file appears, the next call sees a new
     * timestamp and returns true.
     */
    private boolean updateLastModified(Path confFile) {
        String fullPath = confFile.toString();
        long lastTimestamp = confFile.toFile().lastModified();
        boolean modified = lastModified.get(fullPath) != null && lastModified.get(fullPath) != lastTimestamp;
        lastModified.put(fullPath, lastTimestamp);
        return modified;
    }

    /**
     * getAndSet makes repeated calls do nothing. shutdown lets tasks already submitted finish but
     * accepts no new ones.
     */
    public void stop() {
        if (!running.getAndSet(false)) {
            return;
        }

        workers.shutdown();
        workerController.shutdown();
    }

    /**
     * The system property must be set before autoConfig so logback reinitializes from the given
     * file. A configuration error is only logged, and logging continues with the current setup.
     */
    private static void setupLogger(String logConfig) {
        System.setProperty("logback.configurationFile", logConfig);
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            // Create ContextInitializer.
            ContextInitializer ci = new ContextInitializer(context);
            ci.autoConfig();
        } catch (JoranException ignore) {
            logger.warn("An exception has occurred during context initialization");
        }
    }

    private void closeSocket(Socket sock) {
        try {
            sock.close();
        } catch (IOException e) {
            logger.warn("Socket was not close gracefully");
        }
    }
}
