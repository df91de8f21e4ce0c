package com.splunk.dbx.server.bootstrap;

import com.splunk.Service;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.server.TaskServer;
import com.splunk.dbx.server.migration.startup.StartupMigrationFactory;
import com.splunk.dbx.server.migration.startup.StartupMigrationService;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.modularinput.Argument;
import com.splunk.modularinput.Event;
import com.splunk.modularinput.EventWriter;
import com.splunk.modularinput.InputDefinition;
import com.splunk.modularinput.MalformedDataException;
import com.splunk.modularinput.Parameter;
import com.splunk.modularinput.Scheme;
import com.splunk.modularinput.Script;
import com.splunk.modularinput.SingleValueParameter;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.MDC;

/**
 * Start java based task server run as Splunk modular input script.
 * Only the default instance is run:
 * <pre>
 * [server://default]
 * </pre>
 */
public class TaskServerStart extends Script {

    /**
     * Inputs are looked up by this full stanza key, and any other stanza in the definition is
     * ignored.
     */
    private static final String INSTANCE = "server://default"; // hard coded right now, only support one task server

    /**
     * MDC key under which the JVM runtime name is stored, so log lines from this thread can carry
     * it.
     */
    private static final String PID = "pid";
    public static final String KEYSTORE_PASSWORD = "keystore_password";

    @Override
    public Scheme getScheme() {
        Scheme scheme = new Scheme("DB Connect Task Server");
        scheme.setDescription("Task server running scheduled jobs (inputs, outputs)");
        scheme.setStreamingMode(Scheme.StreamingMode.XML);
        scheme.setUseExternalValidation(false);

        Argument configFileArgument = new Argument("config_file");
        configFileArgument.setDataType(Argument.DataType.STRING);
        configFileArgument.setDescription("Absolute path to task server YAML configuration file. Environment variables can be used using following format ${MY_VAR}");
        configFileArgument.setRequiredOnCreate(true);
        scheme.addArgument(configFileArgument);

        Argument keystorePasswordArgument = new Argument(KEYSTORE_PASSWORD);
        keystorePasswordArgument.setDataType(Argument.DataType.STRING);
        keystorePasswordArgument.setDescription("Password to access DB Connect keystore. It contains the certificates for secure connections to the databases, Splunkd.");
        keystorePasswordArgument.setRequiredOnCreate(true);
        scheme.addArgument(keystorePasswordArgument);

        return scheme;
    }

    @Override
    public void streamEvents(InputDefinition inputs, EventWriter eventWriter) throws MalformedDataException {
        // redirect stdout to stderr
        System.setOut(System.err);

        // Failures inside the start-up try block are caught there, so the empty event below is
        // still written. The missing-stanza exception is thrown before that block, so it
        // propagates and skips the event.
        startTaskServer(inputs, eventWriter);

        eventWriter.writeEvent(new Event());
    }

    private void startTaskServer(InputDefinition inputs, EventWriter eventWriter) {

        MDC.put(PID, ManagementFactory.getRuntimeMXBean().getName());
        // System.setProperty rejects a null value with a NullPointerException, so start-up stops
        // here if the SPLUNK_HOME environment variable is missing.
        String splunkHome = System.getenv("SPLUNK_HOME");
        System.setProperty("SPLUNK_HOME", splunkHome);

        Map<String, Parameter> input = inputs.getInputs().get(INSTANCE);
        if (input == null) {
            eventWriter.log(EventWriter.ERROR, "action=default_task_server_not_found");
            throw new RuntimeException(String.format("Default task server instance [%s] is not found. Only the default task server is permitted to run.", INSTANCE));
        }

        // Expands ${VAR} references in config_file from the process environment; StringSubstitutor
        // leaves unknown variables as written.
        StringSubstitutor substitutor = new StringSubstitutor(System::getenv);
        String configFilePath = substitutor.replace(((SingleValueParameter) input.get("config_file")).getValue());
        // only support run server command
        String[] args = new String[]{"server", configFilePath};

        TaskServer taskServer = null;
        try {
            eventWriter.log(EventWriter.INFO, String.format("action=start_task_server, configFile=%s", configFilePath));
            // Falls back to the literal changeme when the stanza has no keystore_password entry,
            // even though the scheme marks that argument as required on create.
            String keystorePasswordParameter = input.containsKey(KEYSTORE_PASSWORD) ? ((SingleValueParameter) input.get(KEYSTORE_PASSWORD)).getValue() : "changeme";

            Service service = new SplunkServiceBuilder().withServerUrl(new URL(inputs.getServerUri())).withSessionKey(inputs.getSessionKey()).build();

            // generate security files
            SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator(service, eventWriter);
            securityFilesGenerator.generate(keystorePasswordParameter);

            // execute migrations if any
            startMigrations(service);

            // initialize security manager for encryption
            String keystorePassword = securityFilesGenerator.getPlainKeystorePassword().orElse(keystorePasswordParameter);
            // SecurityManager and TaskServer both receive the password chosen on the line above:
            // the generator's plain password if it has one, otherwise the stanza parameter.
            com.splunk.dbx.utils.SecurityManager.initialize(keystorePassword);

            Path workingDirectory = Paths.get(inputs.getCheckpointDir(), "splunk_app_db_connect");

            taskServer = new TaskServer(service, workingDirectory, keystorePassword);
            taskServer.run(args);
        } catch (Exception e) {
            eventWriter.log(EventWriter.ERROR, String.format("action=task_server_start_failed error=%s stack=%s", e, stackTraceToLogEntry(e)));
            // taskServer is still null if the failure happens before construction, so stop(-1) is
            // only attempted once the server object exists.
            if (taskServer != null) {
                taskServer.stop(-1);
            }
        }
    }

    private void startMigrations(Service service) {
        // Migrations are built with the EncryptionManager singleton and run before
        // SecurityManager.initialize is called.
        StartupMigrationService startupMigrationService = new StartupMigrationFactory(service, EncryptionManager.getInstance()).create();
        startupMigrationService.start();
    }

    /**
     * Script.run reads the arguments Splunk passes and dispatches to getScheme or streamEvents.
     */
    public static void main(String[] args) {
        new TaskServerStart().run(args);
    }
}
