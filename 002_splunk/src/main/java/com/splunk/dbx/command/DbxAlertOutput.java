/*
 * Runs a database output alert: it reads its settings from standard input, resolves the named
 * output configuration through the Splunk REST service, loads that connection's JDBC driver and
 * builds an output service bound to a database connector. The results file is a gzip-compressed
 * CSV whose first row is the header. Each later row becomes a map keyed by header names, and the
 * maps are handed to the output service in batches of up to 1000. The output service is closed
 * once parsing ends, whether it succeeded or failed. Checked failures are rewrapped as IO or SQL
 * command exceptions before they leave run.
 */
package com.splunk.dbx.command;

import com.splunk.Service;
import com.splunk.dbx.command.alert.OutputAlertConfiguration;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.exception.ConfDisabledException;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.OutputCommandIOException;
import com.splunk.dbx.exception.OutputCommandSQLException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.service.output.OutputService;
import com.splunk.dbx.service.output.OutputServiceImpl;
import com.splunk.dbx.utils.StaticFilePaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import rx.Observable;
import rx.observables.ConnectableObservable;

/**
 * A command wrapping an OutputService and feeding it the data of a
 * gzip-compressed CSV results file stored on disk.
 */
public class DbxAlertOutput extends DbxCommand {

    private static final Logger logger = LoggerFactory.getLogger(DbxAlertOutput.class);
    /**
     * Path of the gzip-compressed CSV results file; it is opened only by openResults.
     */
    private final String resultsFilePath;
    /**
     * Receives every batch and is closed by close() after the dump; the constructor guarantees it
     * is non-null.
     */
    private final OutputService outputService;

    /**
     * Both arguments must be non-null, otherwise requireNonNull throws NullPointerException here
     * rather than partway through a dump.
     */
    public DbxAlertOutput(String resultsFilePath, OutputService outputService) {
        Objects.requireNonNull(resultsFilePath);
        Objects.requireNonNull(outputService);
        this.resultsFilePath = resultsFilePath;
        this.outputService = outputService;
    }

    /**
     * Resolves the output by name with ResolutionOptions.ALL: an absent configuration throws
     * NotFoundException and a disabled one throws ConfDisabledException, both before any driver is
     * loaded. It then loads the driver and builds the connector from the output's own connection
     * settings.
     */
    static OutputService createOutputService(
            ConfigurationRepository<OutputConf> configRepository,
            Path driversFolder,
            String output,
            String keyStorePassword) throws SQLException, NotFoundException {
        logger.debug("action=init_alert_output");
        logger.debug("action=fetching_output_configuration output={}", output);

        Optional<OutputConf> dbInputConfOptional = configRepository.get(output, ResolutionOptions.ALL);
        OutputConf outputConf = dbInputConfOptional
                .orElseThrow(() -> new NotFoundException(output));
        if (outputConf.isDisabled()) {
            throw new ConfDisabledException(outputConf.getName());
        }
        ConnectionConf connectionConf = outputConf.getConnection();
        // This mutates the ConnectionConf held by outputConf, and the connector below is built
        // from that same object, so it sees pooling switched off.
        connectionConf.setUseConnectionPool(false);
        String jdbcDriverClass = connectionConf.getJdbcDriverClass();
        // load driver class
        logger.debug("action=loading_driver_alert_output driver={}", jdbcDriverClass);
        // The driver is loaded before the connector is created, so the driver class is available
        // when the connection is built.
        loadDriver(driversFolder, jdbcDriverClass);
        logger.debug("action=creating_output_service");
        // create the output service
        return new OutputServiceImpl(
                new ConnectorFactory(keyStorePassword).create(connectionConf),
                outputConf,
                outputConf.getMappings());
    }

    public static void main(String[] args) {
        // Tags every log line of this process with the JVM runtime name under the "pid" key.
        MDC.put(PID, getPid());
        if (logger.isDebugEnabled()) {
            logger.debug("Entering alert output args_count={}", args.length);
        }
        // The keystore password comes from the security files generator if it has one, else from
        // the first argument, else it is null.
        run(StaticFilePaths.getDriversFolder(), extractKeystorePassword(args));
    }

    /**
     * The steps run in a fixed order: parse the stdin configuration, build the Splunk service from
     * its splunkd URI, session key and owner, resolve the output service, then dump the file.
     * IOException and SQLException keep only their localized message inside the command
     * exceptions. A DbxRuntimeException passes through unchanged, and any other exception is
     * wrapped in a plain RuntimeException.
     */
    static void run(Path driversFolder, String keyStorePassword) {
        try {
            // get configuration
            OutputAlertConfiguration configuration = new OutputAlertConfiguration(System.in);
            // create service
            Service service = DbxCommand.createService(
                    configuration.getSplunkdUri(),
                    configuration.getSessionKey(),
                    configuration.getOwner());
            // get repository
            DefaultConfigurationRepository<OutputConf> configRepository =
                    new DefaultConfigurationRepository<>(OutputConf.class, service);
            // get the output service
            OutputService outputService =
                    createOutputService(
                            configRepository,
                            driversFolder,
                            configuration.getOutput(),
                            keyStorePassword);
            logger.debug("action=configuration_parsed_from_std_in config={}", configuration);
            // run alert
            DbxAlertOutput alertOutput = new DbxAlertOutput(
                    configuration.getResultsFilePath(),
                    outputService);
            // dump it
            alertOutput.dumpResultsToDatabase();
        } catch (IOException e) {
            throw new OutputCommandIOException().withDetails(e.getLocalizedMessage());
        } catch (SQLException e) {
            throw new OutputCommandSQLException().withDetails(e.getLocalizedMessage());
        } catch (DbxRuntimeException e) {
            // some other exception which is well identified,
            // so just rethrow it
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: a file with 2500 data rows produces three calls to outputService.output, with 1000,
     * 1000 and 500 maps, because buffer emits the partial last batch when the source completes.
     */
    public void dumpResultsToDatabase() throws IOException {
        logger.info("action=dumping_results_to_database");

        int bufferSize = 1000;
        try (CSVParser CSVRecords = this.openResults()) {
            Observable<CSVRecord> records = Observable.from(CSVRecords);

            // publish defers emission until connect, so the forEach subscriber below must be
            // attached first; rows emitted before any subscriber is attached would be dropped.
            ConnectableObservable<CSVRecord> observableRecords = records.publish();

            observableRecords
                    .map(CSVRecord::toMap)
                    .buffer(bufferSize)
                    .forEach(outputService::output);
            // Observable.from over an Iterable with no scheduler emits on the calling thread, so
            // connect returns only after every batch has been sent and before the parser is
            // closed.
            observableRecords.connect();
        } finally {
            // Runs after the try-with-resources has closed the parser, and it also runs when
            // parsing or output fails.
            this.close();
        }
    }

    /**
     * Closes the output service; an IOException is logged and replaced by a RuntimeException
     * carrying only the localized close-error message.
     */
    private void close() {
        logger.debug("action=closing_output_service");
        try {
            outputService.close();
            logger.info("action=output_service_closed");
        } catch (IOException e) {
            logger.error("Unable to close properly output service", e);
            throw new RuntimeException(MessageEnum.DBXCMD_OUTPUT_CLOSE_ERROR.getLocalizedMessage());
        }
    }

    /**
     * If the GZIPInputStream constructor fails while it reads the gzip header, the raw file stream
     * is closed before rethrowing, because nothing else holds it yet. Once construction succeeds,
     * closing the returned parser closes the whole reader chain. The file is decoded as UTF-8.
     * With setHeader() and no names, the first row supplies the header and is not returned as a
     * record.
     */
    private CSVParser openResults() throws IOException {
        logger.debug("action=opening_results resultsFilePath={}", resultsFilePath);
        InputStream fileInputStream = Files.newInputStream(Paths.get(this.resultsFilePath));
        GZIPInputStream gzipInputStream;
        try {
            gzipInputStream = new GZIPInputStream(fileInputStream);
        } catch (IOException e) {
            fileInputStream.close();
            throw e;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8));
        return CSVFormat.DEFAULT.builder()
                .setHeader()
                .setSkipHeaderRecord(true)
                .build()
                .parse(reader);
    }
}
