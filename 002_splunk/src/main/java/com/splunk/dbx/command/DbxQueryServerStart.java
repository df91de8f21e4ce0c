/*
 * Runs the live query server as a Splunk modular input: getScheme declares the input with two
 * arguments required on create, and streamEvents, invoked by the Script base class, starts the
 * server. Start-up reads the default stanza's config file path and keystore password, connects
 * back to splunkd with the session key from the input definition, generates the security files,
 * and initializes the process-wide security manager before building and running the server.
 * Start-up failures are logged through the event writer, not thrown; only a missing default stanza
 * escapes as an exception.
 */
package com.splunk.dbx.command;

import com.splunk.Service;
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

import java.net.URL;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Modular input that starts the dbxquery server
 */
public class DbxQueryServerStart extends Script {
    /**
     * Only the stanza with this name is read; any other stanza in the input definition is ignored.
     */
    private static final String INSTANCE = "dbxquery://default";

    public static final String KEYSTORE_PASSWORD = "keystore_password";

    @Override
    public Scheme getScheme() {
        Scheme scheme = new Scheme("DBX Live Query Server");
        scheme.setDescription("Run database statement in a live way");
        scheme.setStreamingMode(Scheme.StreamingMode.XML);
        scheme.setUseExternalValidation(false);

        Argument configFile = new Argument("config_file");
        configFile.setDataType(Argument.DataType.STRING);
        configFile.setDescription("Absolute path to DBX Query server YAML configuration file");
        configFile.setRequiredOnCreate(true);
        scheme.addArgument(configFile);

        Argument keystorePassword = new Argument(KEYSTORE_PASSWORD);
        keystorePassword.setDataType(Argument.DataType.STRING);
        keystorePassword.setDescription("Password to access " +
                "DB Connect keystore. It contains the certificates for secure " +
                "connections to the databases, Splunkd.");
        keystorePassword.setRequiredOnCreate(true);
        scheme.addArgument(keystorePassword);

        return scheme;
    }

    @Override
    public void streamEvents(InputDefinition inputs, EventWriter eventWriter) throws MalformedDataException {
        // Standard output is redirected to standard error before the server starts, so anything
        // the server prints cannot mix into the event stream that the modular input protocol reads
        // from standard output.
        System.setOut(System.err);
        startDbxQueryServer(inputs, eventWriter);
        // Reached only once startDbxQueryServer returns, including after a logged start-up
        // failure, and writes one empty event.
        eventWriter.writeEvent(new Event());
    }

    private void startDbxQueryServer(InputDefinition inputs, EventWriter eventWriter) {
        // SPLUNK_HOME must be set in the environment, because System.setProperty rejects a null
        // value.
        final String splunkHome = System.getenv("SPLUNK_HOME");
        System.setProperty("SPLUNK_HOME", splunkHome);
        Map<String, Parameter> input = inputs.getInputs().get(INSTANCE);
        if (input == null) {
            eventWriter.log(EventWriter.ERROR, "action=default_dbxquery_stanza_not_found");
            throw new RuntimeException(String.format("Default task server instance [%s] is not found. " +
                    "Only the default task server is permitted to run.", INSTANCE));
        }
        // Expands ${NAME} placeholders from environment variables; for example,
        // ${SPLUNK_HOME}/x.yml with SPLUNK_HOME=/opt/splunk becomes /opt/splunk/x.yml, and unknown
        // names stay as written.
        StringSubstitutor substitutor = new StringSubstitutor(System::getenv);
        String configFilePath = ((SingleValueParameter) input.get("config_file")).getValue();
        configFilePath = substitutor.replace(configFilePath);
        eventWriter.log(EventWriter.INFO, String.format("action=start_dbxquery_server, configFile=%s", configFilePath));

        // Although the scheme requires this parameter on create, an input without it falls back to
        // a fixed default.
        String keystorePasswordParameter = input.containsKey(KEYSTORE_PASSWORD) ?
                ((SingleValueParameter) input.get(KEYSTORE_PASSWORD)).getValue() :
                "changeme";
        DbxQueryServer queryServer = null;
        try {
            Service service = new SplunkServiceBuilder()
                    .withServerUrl(new URL(inputs.getServerUri()))
                    .withSessionKey(inputs.getSessionKey())
                    .build();
            SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator(service, eventWriter);
            securityFilesGenerator.generate(keystorePasswordParameter);

            // A plain password reported by the generator overrides the stanza parameter, and the
            // security manager is initialized with it before the server is constructed.
            String keystorePassword = securityFilesGenerator.getPlainKeystorePassword().orElse(keystorePasswordParameter);
            com.splunk.dbx.utils.SecurityManager.initialize(keystorePassword);

            queryServer = new DbxQueryServer(keystorePassword, configFilePath);
            queryServer.run();
        } catch (Exception e) {
            eventWriter.log(EventWriter.ERROR, String.format("action=dbxquery_server_start_failed " +
                    "error=%s stack=%s", e, stackTraceToLogEntry(e)));
            // The server is stopped only if its constructor succeeded; a failure before that point
            // leaves nothing to stop.
            if (queryServer != null) {
                queryServer.stop();
            }
        }
    }

    /**
     * Entry point of the modular input.
     *
     * @param args cmdline args
     */
    public static void main(String[] args) {
        new DbxQueryServerStart().run(args);
    }
}
