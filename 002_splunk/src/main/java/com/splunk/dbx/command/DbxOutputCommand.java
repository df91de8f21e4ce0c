/*
 * Reads search results as a streaming search command, looks up a named output configuration
 * through the server's configuration service, writes the records into a database, and echoes each
 * record back unchanged. main builds the command from the drivers folder and the keystore password
 * found in the arguments, declares a required output option and an integer chunk size defaulting
 * to 1000, then runs it with standard input and output. process resolves the configuration, loads
 * the JDBC driver, opens an output service and streams the records through it. The records are
 * published once through a connectable observable, so the database writer and the pass-through
 * writer share a single pass over the input, and nothing flows until connect is called.
 */
package com.splunk.dbx.command;

import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.exception.ConfDisabledException;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.OutputCommandIOException;
import com.splunk.dbx.exception.OutputCommandSQLException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.SearchCommandMetadata;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.service.output.OutputService;
import com.splunk.dbx.service.output.OutputServiceImpl;
import com.splunk.dbx.utils.ConfigHelper;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.StaticFilePaths;
import com.splunk.search.command.CommandContext;
import com.splunk.search.command.Option;
import com.splunk.search.command.Processor;
import com.splunk.search.command.ResultWriter;
import com.splunk.search.command.SearchResults;
import com.splunk.search.command.StreamingCommand;
import com.splunk.search.support.Metadata;
import com.splunk.search.support.Record;
import com.splunk.search.support.SearchInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import rx.Observable;
import rx.observables.ConnectableObservable;

/**
 * Streaming command that writes search results into a database using a configured output,
 * in chunks of the given size, and passes the records through unchanged.
 */
public class DbxOutputCommand extends DbxCommand implements Processor {
    private static final Logger logger = LoggerFactory.getLogger(DbxOutputCommand.class);
    public static final String OUTPUT_OPTION_NAME = "output";
    private static final String  OUTPUT_OPTION_CHUNK_SIZE = "chunksize";
    /**
     * Shared by all instances; its plain keystore password, when present, is preferred over the
     * password given to the constructor when the connector is created.
     */
    private static final SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator();

    private final String                  defaultPassword;
    private final Path                    driversFolder;

    public DbxOutputCommand(Path driversFolder, String password) {
        super(password);
        this.defaultPassword = password;
        this.driversFolder   = driversFolder;
    }

    /**
     * Flattens each field to a string so the output service gets uniform values: a string stays as
     * it is, arrays and collections are joined with commas (["a","b"] becomes "a,b"), other
     * objects use toString, and a null value keeps its key with a null value.
     */
    private Map<String, String> normalizeRecord(Record r) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : r.items()) {
            String val = null;
            if (entry.getValue() instanceof String) {
                val = (String) entry.getValue();
            } else if (entry.getValue() instanceof String[]) {
                val = String.join(",", (String[]) entry.getValue());
            } else if (entry.getValue() instanceof Collection) {
                val = String.join(",", (Collection<String>) entry.getValue());
            } else if (entry.getValue() != null) {
                val = entry.getValue().toString();
            }

            map.put(entry.getKey(), val);
        }
        return map;
    }

    public static void main(String[] args) {

        MDC.put("pid", getPid());
        logger.debug("action=exec_dbxoutput_command args={}", (Object[]) args);

        Path driversFolder = StaticFilePaths.getDriversFolder();

        DbxOutputCommand cmd = new DbxOutputCommand(driversFolder, extractKeystorePassword(args));
        StreamingCommand streamingCommand = new StreamingCommand(cmd)
                .accept(
                        Option.create(OUTPUT_OPTION_NAME).required(),
                        Option.create(OUTPUT_OPTION_CHUNK_SIZE).type(Integer.class).defaultAs("1000"))
                .withInput(System.in)
                .withOutput(System.out);

        streamingCommand.run(new String[0]);

        // Clears the audit logging context set up during processing once the command has finished
        // running.
        AuditLogger.clearMDC();
    }

    @Override
    public void process(CommandContext r, SearchResults searchResults, ResultWriter w) {
        Metadata metadata = r.getMetadata();
        logger.debug("action=init_output search_info={}", metadata.getSearchInfo());
        Validate.notNull(metadata, MessageEnum.DBXCMD_NO_METADATA_ERROR.getLocalizedMessage());
        SearchCommandMetadata searchCommandMetadata = ConfigHelper.convert(metadata, SearchCommandMetadata.class);
        SearchInfo searchInfo = searchCommandMetadata.getSearchInfo();
        String output = r.getOptions().valueOf(OUTPUT_OPTION_NAME).toString();
        // The cast relies on the option being declared as Integer with a default of 1000, so a
        // value is present even when the option is omitted.
        int chunkSize = (Integer) r.getOptions().valueOf(OUTPUT_OPTION_CHUNK_SIZE);
        logger.info("action=init_output, chunk size is {}", chunkSize);
        // Zero or negative sizes are rejected before any configuration lookup or database
        // connection takes place.
        Validate.isTrue(chunkSize > 0, MessageEnum.DBXCMD_OUTPUT_INVALID_CHUNK_SIZE.getLocalizedMessage(Map.of("size", Integer.toString(chunkSize))));

        OutputConf outputConf;
        ConnectionConf connectionConf;
        // Any failure here, whether a missing output, a disabled output or a service error, is
        // caught below and rethrown as a not-found error, so a disabled output also reports as not
        // found.
        try {
            ConfigurationRepository<OutputConf> repository = new DefaultConfigurationRepository<>(OutputConf.class, createService(searchInfo.getSplunkdUri(), searchInfo.getSessionKey(), searchInfo.getUsername()));

            Optional<OutputConf> outputConfOptional = repository.get(output, ResolutionOptions.ALL);
            outputConf = outputConfOptional.orElseThrow(() -> new NotFoundException(output, "output"));
            if (outputConf.isDisabled()) {
                logger.error("action=unable_to_read_disabled_output output={}", output);
                throw new ConfDisabledException(output);
            }
            connectionConf = outputConf.getConnection();
        } catch (Exception e) {
            logger.error("failed to get configuration for output {}", output, e);
            throw new DbxRuntimeException(new NotFoundException(output, "output"));
        }

        // Tags audit log entries for this run with the connection name and the output title.
        AuditLogger.initMDC("dbxoutput", outputConf.getConnectionName(), outputConf.getTitle());

        // Pooling is switched off on this connection configuration before the connector is created
        // from it below.
        connectionConf.setUseConnectionPool(false);
        // The driver class must be loaded from the drivers folder before the connector can open a
        // connection.
        loadDriver(driversFolder, connectionConf.getJdbcDriverClass());

        // Preview mode
        r.getOptions();
        boolean preview = searchCommandMetadata.isPreview();
        logger.debug("preview is {}", preview);

        // Try-with-resources closes the output service whether streaming finishes or fails;
        // closing can also raise the SQL or IO errors handled at the end.
        try (OutputService outputService = new OutputServiceImpl(new ConnectorFactory((String) securityFilesGenerator.getPlainKeystorePassword().orElse(this.defaultPassword)).create(connectionConf), outputConf, outputConf.getMappings())) {

            // publish defers emission, so every subscriber attached before connect sees the same
            // records from one read of the search results.
            ConnectableObservable<Record> recordObservable = Observable
                    .from(searchResults.getAsRecords()).publish();

            // In preview mode records are only passed through and nothing is written to the
            // database.
            if (!searchCommandMetadata.isPreview()) {
                // Non preview mode
                recordObservable
                        .map(this::normalizeRecord)
                        .buffer(chunkSize)
                        .forEach(outputService::output);
            }

            // Writes every original record to the result writer unchanged; the IOException is
            // wrapped because the lambda cannot throw checked exceptions.
            recordObservable.forEach(r1 -> {
                try {
                    w.writeRecord(r1);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            // Starts the emission; both subscriptions must already be attached here, or they would
            // miss records.
            recordObservable.connect();
        } catch (SQLException e) {
            // SQL and IO failures are turned into command-specific exceptions that carry the
            // original message.
            throw new OutputCommandSQLException().withDetails(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new OutputCommandIOException().withDetails(e.getLocalizedMessage());
        }
    }
}
