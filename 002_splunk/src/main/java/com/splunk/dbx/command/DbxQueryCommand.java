/*
 * Runs a SQL query or a stored procedure against a configured database connection and writes the
 * returned rows back to the search as records. generate reads the command options and resolves the
 * named connection through the configuration repository, using the session details carried in the
 * command metadata. It loads the connection's JDBC driver only if the shared cache has not marked
 * that driver as loaded. QueryResultSetIterator reads the result set in chunks, each holding a
 * "metadata" list and a "rows" list, and processChunk turns each chunk into field names and
 * records. The static factories wire an instance to an input and an output stream, so the same
 * code serves a one-shot process (main) and a server worker.
 */
package com.splunk.dbx.command;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.connector.resultset.QueryResultSetIterator;
import com.splunk.dbx.connector.storedprocedure.StoredProcedureExecutor;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.SearchCommandMetadata;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.splunkclient.Namespace;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;
import com.splunk.dbx.utils.ConfigHelper;
import com.splunk.dbx.utils.PercentEncodingQueryDecoder;
import com.splunk.search.command.CommandContext;
import com.splunk.search.command.GeneratingCommand;
import com.splunk.search.command.Generator;
import com.splunk.search.command.Option;
import com.splunk.search.command.ResultWriter;
import com.splunk.search.command.SearchCommand;
import com.splunk.search.support.CommandType;
import com.splunk.search.support.Record;
import com.splunk.search.support.SearchInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DbxQueryCommand extends DbxCommand implements Generator {
    private static final Logger logger = LoggerFactory.getLogger(DbxQueryCommand.class);

    // below are the indexes for the array in metadata
    private static final int COLUMN_INDEX = 0;
    /**
     * getFieldName parses the entry at COLUMN_INDEX as an int in full-name mode, so that entry
     * must be a decimal string.
     */
    private static final int TABLE_NAME = 1;
    private static final int COLUMN_LABEL = 2;
    private static final int COLUMN_TYPE = 3;

    // input parameters option names
    private static final String PARAMS_OPTION_NAME = "params";
    private static final String QUERY_OPTION_NAME = "query";
    private static final String PROCEDURE_OPTION_NAME = "procedure";
    private static final String CONNECTION_OPTION_NAME = "connection";
    private static final String MAX_ROWS_OPTION_NAME = "maxrows";
    private static final String SHORT_NAMES_OPTION_NAME = "shortnames";
    private static final String FETCH_SIZE_OPTION_NAME = "fetchsize";
    private static final String TIMEOUT_OPTION_NAME = "timeout";
    private static final String OUTPUT_OPTION_NAME = "output";
    private static final String WRAP_OPTION_NAME = "wrap";
    private static final String PARAMS_TYPE_OPTION_NAME = "paramstype";

    /**
     * This name is both an option and a flag: when true, generate percent-decodes the query, the
     * connection name and every parameter.
     */
    private static final String URL_ENCODED = "urlencoded";

    /**
     * Set at the start of each generate call from the command metadata; getConnection reads the
     * splunkd URI, session key and username from it, so it must be set before getConnection runs.
     */
    private SearchInfo searchInfo;
    /**
     * Shared with other commands when run under the server; supplies the driver-loaded flags, the
     * drivers folder, the connector factory and the flush batch size.
     */
    private final DbxQueryCache cache;

    /**
     * Instances come from newQueryCommand, which pulls the keystore password out of the argument
     * array for DbxCommand.
     */
    private DbxQueryCommand(DbxQueryCache cache, String password) {
        super(password);
        this.cache = cache;
    }

    public void setSearchInfo(SearchInfo searchInfo) {
        this.searchInfo = searchInfo;
        logger.debug("action=retrieve_connection_information search_info={}", searchInfo);
    }

    /**
     * Header names are built from the chunk metadata and then passed through the connector's
     * processHeaders. Any duplicate name makes the method throw before a single row of the chunk
     * is written. In short-name mode the message points to full names, which carry the column
     * index and so differ for each column.
     */
    private void processChunk(Map<String, List<List<String>>> chunk, ResultWriter writer, boolean isShortNames,
            JdbcConnector connector) throws IOException {
        List<String> headers = connector.processHeaders(getHeaders(chunk.get("metadata"), isShortNames));
        if (headers.size() != new HashSet<>(headers).size()) {
            if (isShortNames) {
                throw new IllegalStateException(
                        "Column name conflicted, please set shortnames option to false and retry");
            }
            throw new IllegalStateException("oops: column name conflicted in full name mode");
        }

        // The counter restarts for every chunk: with a batch size of 1000 and a 2500-row chunk,
        // flushes happen after rows 1000 and 2000 only. A batch size of 0 or less flushes after
        // every record.
        int flushBatchSize = cache.getFlushBatchSize();
        int batch = 0;
        List<List<String>> rows = chunk.get("rows");
        for (List<String> row : rows) {
            writer.writeRecord(rowToRecord(row, headers));
            // flush every flushBatchSize records
            if (++batch >= flushBatchSize) {
                batch = 0;
                writer.flush();
            }
        }
    }

    /**
     * Pairs the i-th header with the i-th value, so each row needs at least as many values as
     * there are headers. The constructor argument is a size hint taken from the header count; 8
     * headers give 8*3/4+1 = 7.
     */
    private Record rowToRecord(List<String> row, List<String> headers) {
        Record rec = new Record(headers.size() * 3 / 4 + 1);
        for (int i = 0; i < headers.size(); i++) {
            rec.put(headers.get(i), row.get(i));
        }
        return rec;
    }

    /**
     * Keeps column order, so header i lines up with value i of every row.
     */
    private List<String> getHeaders(List<List<String>> metadata, boolean isShortNames) {
        return metadata.stream().map(columnMetadata -> getFieldName(columnMetadata, isShortNames))
                .collect(Collectors.toList());
    }

    /**
     * Full-name example: metadata ["3", "sales.orders", "total", "DECIMAL"] gives "(003) sales
     * orders.total.DECIMAL". The index is zero-padded to three digits. Dots inside the table and
     * column names become spaces, so the only dots left are the separators.
     */
    private String getFieldName(List<String> metadata, boolean isShortNames) {
        if (isShortNames) {
            return getColumnName(metadata);
        } else {
            String columnIndexStr = String.format("(%03d) ", Integer.parseInt(getColumnIndex(metadata)));
            return columnIndexStr + Joiner.on(".")
                    .join(getTableName(metadata), getColumnName(metadata), getColumnDataType(metadata));
        }
    }

    /**
     * A null table name shows as "NA" in full-name mode.
     */
    private String getTableName(List<String> metadata) {
        String tableName = metadata.get(TABLE_NAME);
        if (tableName == null) {
            tableName = "NA";
        } else {
            tableName = tableName.replace(".", " ");
        }

        return tableName;
    }

    /**
     * A null or empty label falls back to the column index string, so an unlabeled third column
     * becomes "3".
     */
    private String getColumnName(List<String> metadata) {
        String columnName = metadata.get(COLUMN_LABEL);
        if (Strings.isNullOrEmpty(columnName)) {
            columnName = metadata.get(COLUMN_INDEX);
        } else {
            columnName = metadata.get(COLUMN_LABEL).replace(".", " ");
        }

        return columnName;
    }

    private String getColumnDataType(List<String> metadata) {
        return metadata.get(COLUMN_TYPE);
    }

    private String getColumnIndex(List<String> metadata) {
        return metadata.get(COLUMN_INDEX);
    }

    /**
     * Looks the name up with ResolutionOptions.ALL in the user's namespace, with "-" as the second
     * namespace part. It throws NotFoundException when no entry exists and IllegalStateException
     * when the entry is disabled.
     */
    private ConnectionConf getConnection(String connection) throws NotFoundException, MalformedURLException {
        ConfigurationRepository<ConnectionConf> repository =
                new DefaultConfigurationRepository<>(ConnectionConf.class,
                        new SplunkServiceBuilder()
                                .withServerUrl(new URL(searchInfo.getSplunkdUri()))
                                .withSessionKey(searchInfo.getSessionKey())
                                .withNamespace(new Namespace(searchInfo.getUsername(), "-"))
                                .build());

        Optional<ConnectionConf> connectionConfOptional = repository.get(connection, ResolutionOptions.ALL);
        ConnectionConf connectionConf = connectionConfOptional.orElseThrow(() -> new NotFoundException(connection, "connection"));
        logger.debug("action=connection_loaded connection={}", connectionConf);
        if (connectionConf.isDisabled()) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", connectionConf.getName());
            throw new IllegalStateException(MessageEnum.CONF_DISABLED_MSG.getLocalizedMessage(map));
        }

        // The cache records which driver classes are loaded, so each class is loaded once per
        // cache, not once per query.
        if (!cache.getDriver(connectionConf.getJdbcDriverClass())) {
            loadDriver(cache.getDriversFolder(), connectionConf.getJdbcDriverClass());
            cache.setDriver(connectionConf.getJdbcDriverClass());
        }
        // Connection pooling is switched off on the returned configuration before it reaches the
        // connector factory.
        connectionConf.setUseConnectionPool(false);
        return connectionConf;
    }

    public static DbxQueryCommand newQueryCommand(String[] args, DbxQueryCache cache) {
        return new DbxQueryCommand(cache, extractKeystorePassword(args));
    }

    /**
     * Declares the accepted options and their defaults: maxrows 100000, shortnames true, timeout
     * 600, output csv, and wrap and urlencoded false. connection is required. fetchsize has no
     * default, so it arrives as null when omitted and generate then uses the connection's fetch
     * size. query and procedure default to an empty string, so calling toString on them in
     * getQuery never meets a null.
     */
    public static SearchCommand newSearchCommand(Generator generator, InputStream input, OutputStream output) {
        Option queryOption = Option.create(QUERY_OPTION_NAME).defaultAs("");
        Option procedureOption = Option.create(PROCEDURE_OPTION_NAME).defaultAs("");
        Option urlEncodeOption = Option.create(URL_ENCODED).type(Boolean.class).defaultAs("false");
        Option connectionOption = Option.create(CONNECTION_OPTION_NAME).required();
        Option maxRowsOption = Option.create(MAX_ROWS_OPTION_NAME).type(Integer.class).defaultAs("100000");
        Option shortNamesOption = Option.create(SHORT_NAMES_OPTION_NAME).type(Boolean.class).defaultAs("true");
        Option fetchSizeOption = Option.create(FETCH_SIZE_OPTION_NAME).type(Integer.class);
        Option timeoutOption = Option.create(TIMEOUT_OPTION_NAME).type(Integer.class).defaultAs("600");
        Option outputModeOption = Option.create(OUTPUT_OPTION_NAME).defaultAs("csv");
        Option wrapOption = Option.create(WRAP_OPTION_NAME).type(Boolean.class).defaultAs("false");
        Option paramsOption = Option.create(PARAMS_OPTION_NAME).type(String[].class);
        Option paramsTypeOption = Option.create(PARAMS_TYPE_OPTION_NAME).type(String[].class);
        return new GeneratingCommand(generator)
                .withType(CommandType.REPORTING)
                .accept(queryOption, procedureOption, urlEncodeOption, connectionOption, maxRowsOption,
                        shortNamesOption, fetchSizeOption, timeoutOption, outputModeOption, wrapOption, paramsOption,
                        paramsTypeOption)
                .withInput(input).withOutput(output);
    }

    /**
     * Puts the process id into the logging MDC for every log line written during the run, then
     * clears the MDC through AuditLogger.
     */
    public static void runCommand(SearchCommand cmd) {
        MDC.put("pid", getPid());
        cmd.run();
        AuditLogger.clearMDC();
    }

    /**
     * One-shot mode: a single command reads from standard input and writes to standard output,
     * flushing every 1000 records.
     */
    public static void main(String[] args) {
        DbxQueryCache cache = new DbxQueryCache(extractKeystorePassword(args));
        cache.setFlushBatchSize(1000);
        DbxQueryCommand generator = newQueryCommand(args, cache);
        SearchCommand cmd = newSearchCommand(generator, System.in, System.out);
        runCommand(cmd);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Object> getParams(CommandContext commandContext, boolean urlEncoded) {
        List<String> params = convertCSVFormatOption(commandContext.getOptions().valuesOf(PARAMS_OPTION_NAME));
        if (urlEncoded && params != null) {
            params.replaceAll(PercentEncodingQueryDecoder::decode);
        }

        return params == null ? null : (List<Object>) (List) params;
    }

    /**
     * When types are given, params must be present and the two lists must have the same length;
     * for example, params [a, b] with types [12] fails. Each type must parse as an Integer. A null
     * return selects the executeQuery overload that takes no types.
     */
    private List<Integer> getParamTypes(CommandContext commandContext, List<Object> paramsList) {
        List<String> paramsTypeList = convertCSVFormatOption(commandContext.getOptions().valuesOf(
                PARAMS_TYPE_OPTION_NAME));
        if (paramsTypeList != null && (paramsList == null || paramsList.size() != paramsTypeList.size())) {
            throw new IllegalArgumentException(MessageEnum.DBXCMD_QUERY_PARAMSTYPE_MISMATCH_ERROR
                    .getLocalizedMessage());
        }

        try {
            List<Integer> argsType =
                    paramsTypeList == null ? null : paramsTypeList.stream().map(Integer::valueOf).collect(Collectors
                            .toList());
            return argsType;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(MessageEnum.DBXCMD_QUERY_PARAMSTYPE_NOT_INT_ERROR
                    .getLocalizedMessage());
        }
    }

    /**
     * Get the query from the input command context,
     * and judge if the given query is stored procedure based on query parameter.
     *
     * @param commandContext context provided by splunk while running command
     * @param urlEncoded     indicates if the query is URL encoded
     * @return a pair indicate query itself and whether it's stored procedure
     */
    private Pair<String, Boolean> getQuery(CommandContext commandContext, boolean urlEncoded) {
        // Reads both options and requires exactly one of them to be non-empty.
        String procedure = commandContext.getOptions().valueOf(PROCEDURE_OPTION_NAME).toString();
        boolean isProcedureParameterEmpty = StringUtils.isEmpty(procedure);
        String query = commandContext.getOptions().valueOf(QUERY_OPTION_NAME).toString();
        boolean isQueryParameterEmpty = StringUtils.isEmpty(query);

        // both empty
        if (isQueryParameterEmpty && isProcedureParameterEmpty) {
            throw new IllegalArgumentException(MessageEnum.DBXCMD_QUERY_MISSING_PARAM_ERROR
                    .getLocalizedMessage());
        }

        // both input
        if (!isQueryParameterEmpty && !isProcedureParameterEmpty) {
            throw new IllegalArgumentException(MessageEnum.DBXCMD_QUERY_CONFLICT_PARAM_ERROR
                    .getLocalizedMessage());
        }

        query = !isProcedureParameterEmpty ? procedure : query;

        // Decoding also happens without the flag whenever isQueryEncoded detects an encoded query.
        if (urlEncoded || PercentEncodingQueryDecoder.isQueryEncoded(query)) {
            logger.debug("action=dbxquery_decoding encoded_query={}", query);
            query = PercentEncodingQueryDecoder.decode(query);
        }

        return new ImmutablePair<>(query, !isProcedureParameterEmpty);
    }

    /**
     * Unlike the query, the connection name is decoded only when the flag is set.
     */
    private String getConnectionString(CommandContext commandContext, boolean urlEncoded) {
        String connection = commandContext.getOptions().valueOf(CONNECTION_OPTION_NAME).toString();
        if (urlEncoded) {
            connection = PercentEncodingQueryDecoder.decode(connection);
        }
        return connection;
    }

    @Override
    public void generate(final CommandContext commandContext, final ResultWriter writer) {
        Validate.notNull(commandContext.getMetadata(), MessageEnum.DBXCMD_NO_METADATA_ERROR.getLocalizedMessage());
        SearchCommandMetadata metadata = ConfigHelper.convert(commandContext.getMetadata(),
                SearchCommandMetadata.class);
        setSearchInfo(metadata.getSearchInfo());

        // Comparing against Boolean.TRUE treats a missing value as false.
        boolean urlEncoded = Boolean.TRUE.equals(commandContext.getOptions().valueOf(URL_ENCODED));
        Pair<String, Boolean> sqlQuery = getQuery(commandContext, urlEncoded);
        String query = sqlQuery.getLeft();
        boolean isStoredProcedure = BooleanUtils.isTrue(sqlQuery.getRight());

        String connection = getConnectionString(commandContext, urlEncoded);

        List<Object> paramsList = getParams(commandContext, urlEncoded);
        List<Integer> argsType = getParamTypes(commandContext, paramsList);

        int maxRows = (Integer) commandContext.getOptions().valueOf(MAX_ROWS_OPTION_NAME);
        Object commandFetchSize = commandContext.getOptions().valueOf(FETCH_SIZE_OPTION_NAME);
        ConnectionConf connectionConf;
        // A lookup failure is logged and rethrown so the search reports the error.
        try {
            connectionConf = getConnection(connection);
        } catch (Exception e) {
            logger.error("action=dbxquery_command failed to get connection", e);
            throw new RuntimeException(e);
        }

        // An explicit fetchsize option overrides the connection's configured fetch size.
        int fetchSize = commandFetchSize == null ? connectionConf.getFetchSize() : (Integer) commandFetchSize;

        // MDC audit fields are set only after the connection resolves, so a lookup failure is
        // logged without them.
        AuditLogger.initMDC("dbxquery", connection, null);

        try (JdbcConnector connector = cache.getFactory().create(connectionConf)) {
            ResultSet rs;
            int timeOut = (Integer) commandContext.getOptions().valueOf(TIMEOUT_OPTION_NAME);
            if (!isStoredProcedure) {
                // No paramstype option means the driver infers parameter types from the parameter
                // values.
                if (argsType == null) {
                    logger.debug("action=exec_common_query_without_param_types connection={} query={} max_rows={} "
                            + "fetch_size={} time_out={} params={}", connection, query, maxRows, fetchSize, timeOut,
                            paramsList);
                    rs = connector
                            .executeQuery(query, paramsList, maxRows, fetchSize, timeOut, "nobody");
                } else {
                    logger.debug("action=exec_common_query_with_param_types connection={} query={} max_rows={} "
                                    + "fetch_size={} time_out={} params={}, param_types={}", connection, query,
                            maxRows, fetchSize, timeOut, paramsList, argsType);
                    rs = connector
                            .executeQuery(query, paramsList, argsType, maxRows, fetchSize, timeOut,
                                    "nobody");
                }
            } else {
                logger.debug("action=exec_stored_procedure connection={} query={} max_rows={} fetch_size={} "
                        + "time_out={} params={}", connection, query, maxRows, fetchSize, timeOut, paramsList);
                StoredProcedureExecutor storedProcedureExecutor = connector.getStoredProcedureExecutor();
                Optional<ResultSet> optionalRs = storedProcedureExecutor.executeStoredProcedure(query, paramsList,
                        maxRows, fetchSize, timeOut);
                // A procedure that returns no result set writes no records and ends the command
                // normally.
                if (optionalRs.isEmpty()) {
                    return;
                }

                rs = optionalRs.get();
            }

            // The adjustment applies only to the iterator: a fetch size of 0 still reaches
            // executeQuery unchanged, while the iterator reads chunks of 300.
            fetchSize = fetchSize <= 0 ? 300 : fetchSize;
            // null here means timestamps are not converted to a configured time zone.
            ZoneId timezone = getZoneId(connectionConf);
            Iterator<Map<String, List<List<String>>>> iterator = new QueryResultSetIterator(rs, maxRows, fetchSize,
                    timezone, connector);
            boolean isShortNames = (Boolean) commandContext.getOptions().valueOf(SHORT_NAMES_OPTION_NAME);
            while (iterator.hasNext()) {
                Map<String, List<List<String>>> chunk = iterator.next();
                processChunk(chunk, writer, isShortNames, connector);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a zone only when local conversion is enabled and a zone name is set. ZoneId.of
     * throws for an unknown zone name.
     */
    private ZoneId getZoneId(ConnectionConf connectionConf) {
        String timezone = connectionConf.getTimezone();
        if (connectionConf.isLocalTimezoneConversionEnabled() && StringUtils.isNotEmpty(timezone)) {
            return ZoneId.of(timezone);
        }

        return null;
    }

    /**
     * Convert the given string options to a list of strings;
     * an empty array becomes a list with a single null element.
     *
     * @param options the string options
     * @return the list of string, or null if no options were given
     */
    private List<String> convertCSVFormatOption(String[] options) {
        if (options != null && options.length == 0) {
            options = new String[1];
        }

        return options == null ? null : Arrays.asList(options);
    }
}
