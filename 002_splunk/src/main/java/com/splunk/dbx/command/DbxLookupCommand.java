/*
 * Implements a search command that enriches incoming search records with rows fetched from a
 * database. Settings come either from a stored lookup configuration named by the lookup option, or
 * from a connection name plus a SQL query that a parser turns into a lookup configuration. In both
 * cases the configuration is checked with Bean Validation. Records are processed in chunks of
 * chunksize: the record processor builds the query dataset, the lookup service runs it, the rows
 * are stored per record hash in a map that persists across chunks, and each record is filled with
 * the matched fields and written to the result writer.
 */
package com.splunk.dbx.command;

import com.splunk.Service;
import com.splunk.dbx.command.lookup.parser.DbxLookupCommandSyntaxParser;
import com.splunk.dbx.command.lookup.parser.impl.DbxLookupCommandSQLSyntaxParser;
import com.splunk.dbx.command.lookup.processor.LookupRecordProcessor;
import com.splunk.dbx.command.lookup.service.DbxLookupService;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.exception.InvalidConfigurationException;
import com.splunk.dbx.exception.LookupCommandArgWrongPositionException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.StaticFilePaths;
import com.splunk.search.command.CommandContext;
import com.splunk.search.command.EventingCommand;
import com.splunk.search.command.Option;
import com.splunk.search.command.Processor;
import com.splunk.search.command.ResultWriter;
import com.splunk.search.command.SearchResults;
import com.splunk.search.support.Record;
import com.splunk.search.support.SearchInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DbxLookupCommand extends DbxCommand implements Processor {

    private static final Logger logger = LoggerFactory.getLogger(DbxLookupCommand.class);
    /**
     * Record field holding the key into the lookup results; it is read in writeChunkToSplunk and
     * removed before each record is written.
     */
    public static final String HASH = "_hash";
    public static final String PARAM = "param";
    /**
     * Set at the start of every process call from the chunksize option, which must be greater than
     * zero.
     */
    int chunkSize;
    private static final String LOOKUP_OPTION_NAME = "lookup";
    private static final String LOOKUP_OPTION_CONNECTION = "connection";
    private static final String LOOKUP_OPTION_QUERY = "query";
    private static final String LOOKUP_OPTION_CHUNK_SIZE = "chunksize";
    /**
     * Matches "connection=", "query=" or "chunksize=" followed by at least one character;
     * "lookup=" is not included, so its position is never checked.
     */
    private static final Pattern OPTION_PATTERN = Pattern.compile(String.format("(%s|%s|%s)=.+",
            LOOKUP_OPTION_CONNECTION, LOOKUP_OPTION_QUERY, LOOKUP_OPTION_CHUNK_SIZE));
    private static final SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator();
    /**
     * Construction time in milliseconds, used only to log the elapsed time at the end of
     * executeLookup.
     */
    private final long stopwatch;
    private final Path driversFolder;
    /**
     * Fallback keystore password for the lookup service when the security files generator has
     * none.
     */
    private final String defaultPassword;
    /**
     * May be null after construction, as main passes null; process then creates it through init.
     */
    private LookupRecordProcessor lookupRecordProcessor;

    DbxLookupCommand(LookupRecordProcessor lookupRecordProcessor, Path driversFolder, String password) {
        super(password);
        this.defaultPassword = password;
        this.lookupRecordProcessor = lookupRecordProcessor;
        this.driversFolder = driversFolder;
        stopwatch = System.currentTimeMillis();
    }

    /**
     * The process arguments are used only for the keystore password. The command itself runs with
     * an empty argument array, reading search records from standard input and writing to standard
     * output. chunksize is parsed as an Integer and defaults to 1000.
     */
    public static void main(String[] args) {
        MDC.put(PID, getPid());
        if (logger.isDebugEnabled()) {
            logger.debug("action=exec_dbxlookup_command args_count={}", args.length);
        }
        Path driversFolder = StaticFilePaths.getDriversFolder();
        EventingCommand eventingCommand =
                new EventingCommand(new DbxLookupCommand(null, driversFolder, DbxCommand.extractKeystorePassword(args)))
                        .accept(
                                Option.create(LOOKUP_OPTION_NAME),
                                Option.create(LOOKUP_OPTION_CONNECTION),
                                Option.create(LOOKUP_OPTION_QUERY),
                                Option.create(LOOKUP_OPTION_CHUNK_SIZE)
                                        .type(Integer.class)
                                        .defaultAs("1000"))
                        .withInput(System.in)
                        .withOutput(System.out);
        eventingCommand.run(new String[0]);
        AuditLogger.clearMDC();
    }

    private void init() {
        lookupRecordProcessor = new LookupRecordProcessor();
    }

    @Override
    public void process(CommandContext commandContext, SearchResults searchResults, ResultWriter resultWriter) {
        logger.debug("action=init_lookup search_info={}", commandContext.getMetadata().getSearchInfo());
        // The cast unboxes the Integer produced by the chunksize option, which main declares with
        // type Integer.
        chunkSize = (int) commandContext
                .getOptions()
                .valueOf(LOOKUP_OPTION_CHUNK_SIZE);
        logger.info("action=init_lookup, chunk size is {}", chunkSize);
        Validate.isTrue(chunkSize > 0, MessageEnum.DBXCMD_LOOKUP_INVALID_CHUNK_SIZE.getLocalizedMessage(
                Map.of("size", Integer.toString(chunkSize))));

        // Lazy creation keeps a processor passed to the constructor and builds one only when none
        // was given.
        if (lookupRecordProcessor == null) {
            init();
        }
        try {
            // A lookup option takes precedence: when it is present, any connection and query
            // options are ignored.
            if (useDbLookupConf(commandContext)) {
                doLookupUsingLookupConf(commandContext, searchResults, resultWriter);
            } else {
                doLookupUsingConnectionAndQuery(commandContext, searchResults, resultWriter);
            }
        } catch (NotFoundException e) {
            // NotFoundException is checked, so it is wrapped to leave process, whose signature
            // declares no checked exceptions.
            throw new DbxRuntimeException(e);
        }
    }

    /**
     * Both options must be present; Validate.notNull throws NullPointerException with the
     * localized missing-parameter message. The argument order is checked before any call to
     * Splunk. The parser turns the query and the command's field names into a LookupConf and
     * reports whether outputnew was given.
     */
    private void doLookupUsingConnectionAndQuery(
            CommandContext commandContext, SearchResults searchResults, ResultWriter resultWriter)
            throws NotFoundException {
        logger.info("action=do_dbxlookup_using_connection_and_query");
        String connectionParam = LOOKUP_OPTION_CONNECTION;
        Validate.notNull(
                commandContext.getOptions().valueOf(connectionParam),
                MessageEnum.DBXCMD_LOOKUP_MISSING_PARAM_ERROR.getLocalizedMessage(Map.of(PARAM, connectionParam)));
        String queryParam = LOOKUP_OPTION_QUERY;
        Validate.notNull(
                commandContext.getOptions().valueOf(queryParam),
                MessageEnum.DBXCMD_LOOKUP_MISSING_PARAM_ERROR.getLocalizedMessage(Map.of(PARAM, queryParam)));
        String connectionName =
                commandContext.getOptions().valueOf(LOOKUP_OPTION_CONNECTION).toString();
        String query = commandContext.getOptions().valueOf(queryParam).toString();
        // the connection, query and chunksize options must come first and next to each other
        checkArgumentOrder(commandContext.getMetadata().getSearchInfo().getArgs());
        Service service = getSplunkService(commandContext);
        ConnectionConf connectionConf = getConnectionConf(connectionName, service);
        DbxLookupCommandSyntaxParser parser = getSyntaxParser(connectionConf, query);
        LookupConf lookupConf = parser.buildLookupConf(commandContext.getOptions().getFieldNames());
        validateLookupConf(lookupConf);
        executeLookup(searchResults, resultWriter, lookupConf, parser.isOutputnewSpecified());
    }

    /**
     * Every option-like argument must sit at index 0, 1 or 2 and directly follow the previous one,
     * starting at 0. Example: ["a", "connection=x"] fails at index 1 because 1 is not -1 + 1. The
     * exception carries the text before the first "=", here "connection".
     */
    void checkArgumentOrder(List<String> argument) {
        int lastOptionIndex = -1;
        for (int i = 0; i < argument.size(); i++) {
            String arg = argument.get(i);
            if (isOption(arg)) {
                if (i > 2 || i != lastOptionIndex + 1) {
                    throw new LookupCommandArgWrongPositionException(arg.split("=")[0]);
                }
                lastOptionIndex = i;
            }
        }
    }

    private boolean isOption(String arg) {
        // find() matches anywhere in the argument, so any argument containing such a name followed
        // by "=" counts as an option.
        Matcher matcher = OPTION_PATTERN.matcher(arg);
        return matcher.find();
    }

    private void doLookupUsingLookupConf(
            CommandContext commandContext, SearchResults searchResults, ResultWriter resultWriter)
            throws NotFoundException {
        logger.info("action=do_dbxlookup_using_lookup_conf");
        String lookupParam = LOOKUP_OPTION_NAME;
        Validate.notNull(
                commandContext.getOptions().valueOf(lookupParam),
                MessageEnum.DBXCMD_LOOKUP_MISSING_PARAM_ERROR.getLocalizedMessage(Map.of(PARAM, lookupParam)));
        String lookupName =
                commandContext.getOptions().valueOf(LOOKUP_OPTION_NAME).toString();
        Service service = getSplunkService(commandContext);
        LookupConf lookupConf = getLookupConf(lookupName, service);
        validateLookupConf(lookupConf);
        // A stored lookup configuration never uses outputnew, so matched values always overwrite
        // existing fields.
        executeLookup(searchResults, resultWriter, lookupConf, false);
    }

    private void executeLookup(
            SearchResults searchResults, ResultWriter resultWriter, LookupConf lookupConf, boolean isOutputNewSpecified) {
        // The JDBC driver named by the lookup's connection is loaded before the lookup service
        // opens connections.
        loadDriver(driversFolder, lookupConf.getConnection().getJdbcDriverClass());
        DbxLookupService dbxLookupService = getLookupService(lookupConf,
                securityFilesGenerator
                        .getPlainKeystorePassword()
                        .orElse(defaultPassword));
        // Copying into a LinkedHashSet drops duplicate input fields and keeps their first-seen
        // order.
        Set<String> inputFields = new LinkedHashSet<>(lookupConf.getInputFields());
        Map<String, String> mapping = lookupConf.getMapping();
        List<String> outputFields = lookupConf.getOutputFields();

        // Shared by every chunk of this run: results keyed by hash accumulate, and each chunk's
        // write step sees all earlier entries.
        Map<String, List<Map<String, String>>> lookupResults = new HashMap<>();
        Iterator<Record> iterator = searchResults.getAsRecords().iterator();
        while (iterator.hasNext()) {
            // Stops when the iterator is exhausted; a chunk can be empty if every record read for
            // it already carried a hash.
            List<Record> chunkRecords = buildChunk(iterator, chunkSize);
            List<List<String>> dataset = lookupRecordProcessor.prepareDataset(
                    inputFields, mapping, outputFields, chunkRecords, lookupResults);
            List<List<String>> rows = dbxLookupService.lookup(dataset);
            lookupRecordProcessor.processChunk(rows, inputFields, lookupResults);
            writeChunkToSplunk(resultWriter, chunkRecords, mapping, outputFields, lookupResults, isOutputNewSpecified);
            // Clears the chunk once all its records have been written.
            chunkRecords.clear();
        }
        logger.debug("action=complete_dbxlookup_command elapsed_time={}", System.currentTimeMillis() - stopwatch);
    }

    private boolean useDbLookupConf(CommandContext commandContext) {
        return Objects.nonNull(commandContext.getOptions().valueOf(LOOKUP_OPTION_NAME));
    }

    /**
     * lookupKeys is the union of column names from every result gathered so far, in first-seen
     * order, minus those that have an entry in mapping. It is used only to null out fields for
     * unmatched records when no output fields were named. A record with no hash, or with a hash
     * absent from the results, is filled as unmatched.
     */
    private void writeChunkToSplunk(
            ResultWriter resultWriter,
            List<Record> chunkRecords,
            Map<String, String> mapping,
            List<String> outputFields,
            Map<String, List<Map<String, String>>> lookupResults,
            boolean isOutputNewSpecified) {
        // get the key set of the lookup results
        Set<String> lookupKeys = lookupResults.values().stream()
                .flatMap(Collection::stream)
                .flatMap(t -> t.keySet().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        lookupKeys.removeAll(mapping.keySet());
        for (Record chunkRecord : chunkRecords) {
            try {
                String hash = chunkRecord.getString(HASH);
                List<Map<String, String>> result = hash == null ? null : lookupResults.get(hash);
                fillRecord(mapping, outputFields, chunkRecord, result, isOutputNewSpecified, lookupKeys);
                chunkRecord.remove(HASH);
                logger.trace("action=yield_lookup_record record={}", chunkRecord);
                resultWriter.writeRecord(chunkRecord);
            } catch (IOException e) {
                logger.error("action=error_in_write_lookup_record");
                // A write failure aborts the whole command as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    private DbxLookupCommandSyntaxParser getSyntaxParser(ConnectionConf connectionConf, String query) {
        return new DbxLookupCommandSQLSyntaxParser(connectionConf, query);
    }

    /**
     * Each record read counts toward chunkSize, but only records without a hash are added. Records
     * that already carry one are not put in the chunk, so they are never written. Example: with
     * chunkSize 3 and records A, B (hashed), C, D, the first chunk is [A, C] and the second is
     * [D].
     */
    private List<Record> buildChunk(Iterator<Record> iterator, int chunkSize) {
        int numberOfRecords = 0;
        List<Record> chunkRecords = new ArrayList<>();
        while (iterator.hasNext() && numberOfRecords < chunkSize) {
            numberOfRecords++;
            Record rec = iterator.next();
            String hash = rec.getString(HASH);
            if (hash == null) {
                chunkRecords.add(rec);
            }
        }
        return chunkRecords;
    }

    /**
     * fill up a search record with the lookup result
     *
     * if output fields are specified, only those fields are filled up.
     *
     * if no output field is specified, every field of the lookup result is filled up.
     *
     * in both cases, multiple non-null values for a same field are stored into a multiValue field.
     */
    private void fillRecord(
            Map<String, String> mapping,
            List<String> outputFields,
            Record chunkRecord,
            List<Map<String, String>> result,
            boolean isOutputNewSpecified,
            Set<String> lookupKeys) {
        if (outputFields.isEmpty()) {
            fillRecordWithoutOutputFields(mapping, chunkRecord, result, isOutputNewSpecified, lookupKeys);
        } else {
            fillRecordWithOutputFields(mapping, outputFields, chunkRecord, result, isOutputNewSpecified);
        }
    }

    @SuppressWarnings("Duplicates")
    private void fillRecordWithOutputFields(
            Map<String, String> mapping,
            List<String> outputFields,
            Record chunkRecord,
            List<Map<String, String>> result,
            boolean isOutputNewSpecified) {
        for (String outputField : outputFields) {
            // The value is written under the event field name from mapping, or under the column
            // name itself when it has no entry.
            String outputFieldNameInEvent = mapping.getOrDefault(outputField, outputField);
            if (result == null) {
                // write null value if no matched
                chunkRecord.put(outputFieldNameInEvent, null);
                continue;
            }
            // Collects this column from every matched row; rows lacking it contribute null, which
            // is filtered out later.
            List<Object> values = result.stream().map(r -> r.get(outputField)).collect(Collectors.toList());
            addResultToChunkRecord(chunkRecord, outputFieldNameInEvent, values, isOutputNewSpecified);
        }
    }

    @SuppressWarnings("Duplicates")
    private void fillRecordWithoutOutputFields(
            Map<String, String> mapping,
            Record chunkRecord,
            List<Map<String, String>> result,
            boolean isOutputNewSpecified,
            Set<String> lookupKeys) {
        if (result == null) {
            // fill null value if there is no result
            lookupKeys.forEach(k -> chunkRecord.put(k, null));
            return;
        }
        // Each column is gathered across all rows once per row that has it, so the same value is
        // rewritten repeatedly. With outputnew, the first write creates the field and later passes
        // skip it.
        for (Map<String, String> resultFieldMap : result) {
            for (String fieldName : resultFieldMap.keySet()) {
                String outputFieldNameInEvent = mapping.getOrDefault(fieldName, fieldName);
                List<Object> values = result.stream().map(r -> r.get(fieldName)).collect(Collectors.toList());
                addResultToChunkRecord(chunkRecord, outputFieldNameInEvent, values, isOutputNewSpecified);
            }
        }
    }

    /**
     * Null values are removed first: none left stores null, one stores it as a scalar, and two or
     * more store the list as a multivalue field. Example: values [a, null, b] store [a, b] and log
     * a warning about 1 null value.
     */
    private void addResultToChunkRecord(
            Record chunkRecord, String outputFieldNameInEvent, List<Object> values, boolean isOutputNewSpecified) {
        // only update when no outputnew specified or field not exists
        if (!isOutputNewSpecified || !chunkRecord.contains(outputFieldNameInEvent)) {
            List<Object> filteredValue = values.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (filteredValue.isEmpty()) {
                // all values are null
                chunkRecord.put(outputFieldNameInEvent, null);
            } else if (filteredValue.size() == 1) {
                chunkRecord.put(outputFieldNameInEvent, filteredValue.get(0));
            } else {
                chunkRecord.put(outputFieldNameInEvent, filteredValue);
            }
            if (filteredValue.size() != values.size()) {
                logger.warn(
                        "lookup result for output field {} contains {} null value, removed.",
                        outputFieldNameInEvent,
                        values.size() - filteredValue.size());
            }
        }
    }

    /**
     * Resolves the named stored lookup with ResolutionOptions.ALL; an absent one throws
     * NotFoundException labelled "lookup".
     */
    LookupConf getLookupConf(String lookupName, Service service) throws NotFoundException {
        ConfigurationRepository<LookupConf> repository =
                new DefaultConfigurationRepository<>(LookupConf.class, service);
        Optional<LookupConf> lookupConfOptional = repository.get(lookupName, ResolutionOptions.ALL);
        return lookupConfOptional.orElseThrow(() -> new NotFoundException(lookupName, "lookup"));
    }

    /**
     * Resolves the named connection with ResolutionOptions.ALL; an absent one throws
     * NotFoundException labelled "connection".
     */
    ConnectionConf getConnectionConf(String connectionName, Service service) throws NotFoundException {
        ConfigurationRepository<ConnectionConf> repository =
                new DefaultConfigurationRepository<>(ConnectionConf.class, service);
        Optional<ConnectionConf> connectionConfOptional = repository.get(connectionName, ResolutionOptions.ALL);
        return connectionConfOptional.orElseThrow(() -> new NotFoundException(connectionName, "connection"));
    }

    /**
     * Uses the splunkd URI, session key and user name from the search metadata. A bad URI becomes
     * a RuntimeException, and an empty key or URI throws IllegalArgumentException from
     * createService.
     */
    Service getSplunkService(CommandContext commandContext) {
        try {
            SearchInfo searchInfo = commandContext.getMetadata().getSearchInfo();
            return DbxCommand.createService(searchInfo.getSplunkdUri(), searchInfo.getSessionKey(),
                    searchInfo.getUsername());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    DbxLookupService getLookupService(LookupConf lookupConf, String keyStorePassword) {
        return new DbxLookupService(lookupConf, keyStorePassword);
    }

    /**
     * A new validator factory is built for each call and closed by try-with-resources. Violations
     * are joined as "[path] message" entries separated by tabs, but that text is only logged at
     * debug level; the exception thrown carries none of it.
     */
    void validateLookupConf(LookupConf lookupConf) {
        try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
            Validator validator = factory.getValidator();
            Set<ConstraintViolation<LookupConf>> violations = validator.validate(lookupConf);
            StringBuilder violationMessage = new StringBuilder();
            if (!violations.isEmpty()) {
                for (ConstraintViolation<LookupConf> violation : violations) {
                    violationMessage.append(String.format("[%s] %s\t", violation
                            .getPropertyPath()
                            .toString(),
                            violation.getMessage()));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("action=fail_to_validate_lookup_conf error={}", violationMessage);
                }
                throw new InvalidConfigurationException();
            }
        }
    }
}
