/*
 * Runs a database lookup for a dataset whose first row is a header and whose other rows hold
 * input-field values, and returns a header row followed by matching result rows. lookup builds the
 * SQL once from the lookup configuration, expands each input field's IN placeholder to one "?" per
 * record, reads the parameter column types from query metadata and prepares the statement.
 * doLookup then binds every record's values, and commitBatchQueryIfNecessary executes the
 * statement whenever the summed value lengths near the limit or the last record is bound. Each
 * result chunk is reordered into input columns then output columns and appended to the shared rows
 * list. The connector field is reused across calls and rebuilt after any failed attempt.
 */
package com.splunk.dbx.command.lookup.service;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.argument.ArgumentRegister;
import com.splunk.dbx.connector.argument.impl.DefaultArgumentRegisterImpl;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.connector.resultset.QueryResultSetIterator;
import com.splunk.dbx.connector.sqlbuilder.SQLBuilder;
import com.splunk.dbx.connector.sqlbuilder.impl.DefaultSQLBuilderImpl;
import com.splunk.dbx.connector.sqlbuilder.impl.InformixSQLBuilderImpl;
import com.splunk.dbx.connector.sqlbuilder.impl.MySQLSQLBuilderImpl;
import com.splunk.dbx.connector.utils.DataUtils;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.LookupConf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbxLookupService {
    private static final Logger logger = LoggerFactory.getLogger(DbxLookupService.class);
    /**
     * Upper bound on the summed character length of bound record values in one batch, not on the
     * SQL text itself.
     */
    private static final int SQL_LENGTH_LIMIT = 32768; // 2^15

    /**
     * Filled with quoted input fields, quoted output fields, the configured query wrapped as a
     * subquery, and the IN-clause conditions.
     */
    private static final String LOOKUP_WITH_OUTPUT_SQL_TEMPLATE =
            "SELECT %s, %s FROM (%s) dbxlookup WHERE %s";
    /**
     * Used when no output fields are configured, so every column of the wrapped query is returned.
     */
    private static final String LOOKUP_WITHOUT_OUTPUT_SQL_TEMPLATE =
            "SELECT * FROM (%s) dbxlookup WHERE %s";
    /**
     * Marker in each IN clause that parameterizeSql replaces with as many "?" as there are
     * records.
     */
    private static final String IN_CLAUSE_PARAM_PLACE_HOLDER = "<QUESTIONS>";

    /**
     * Kept between lookup calls; null until first created or after creation failed, and replaced
     * after any failed attempt.
     */
    private JdbcConnector connector;
    private LookupConf lookupConf;
    /**
     * Passed to ConnectorFactory each time a connector is built.
     */
    private String keyStorePassword;

    public DbxLookupService() {
    }

    public DbxLookupService(LookupConf lookupConf) {
        this.lookupConf = lookupConf;
    }

    public DbxLookupService(LookupConf lookupConf, String keyStorePassword) {
        this.lookupConf = lookupConf;
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Expects dataset row 0 to be a header and each later row to list values in input-field order;
     * returns rows whose first row is the header.
     */
    public List<List<String>> lookup(List<List<String>> dataset) {
        ConnectionConf connectionConf = lookupConf.getConnection();
        // A LinkedHashSet keeps configuration order, which must match the value order in dataset
        // rows and the order of IN clauses in the SQL.
        Set<String> inputFields = new LinkedHashSet<>(lookupConf.getInputFields());
        List<String> outputFields = lookupConf.getOutputFields();
        String lookupSql = buildLookupSql();

        logger.debug("action=perform_lookup_with_fields input_fields={} output_fields={}",
                inputFields, outputFields);

        connectionConf.setUseConnectionPool(false);  //always create a new connection.

        List<List<String>> rows = new ArrayList<>(dataset.size());
        PreparedStatement pStmt = null;
        // Up to three attempts; rows is cleared at the start of each so a retry does not append to
        // results of a failed attempt.
        for (int retry = 0; retry < 3; retry++) {
            try {
                rows.clear();
                if (connector == null) {
                    setConnector(connectionConf);
                }

                int datasetSize = getDataSetSize(dataset);
                // With only a header (or an empty list), no query runs and the result is just the
                // configured header.
                if (datasetSize < 1) {
                    logger.info("action=no_lookup_is_performed_for_zero_records");
                    rows.add(createHeader(inputFields, outputFields));
                    break;
                }

                String parametrizedLookupSql = parameterizeSql(lookupSql, datasetSize);
                // Column types come from the parameterized query's metadata so values can be bound
                // with a matching JDBC type.
                Map<String, Integer> types = checkArgumentType(parametrizedLookupSql,connector);
                pStmt = connector.prepareStatement(parametrizedLookupSql, connectionConf.getFetchSize());

                // Adds the header row to rows before any data row is appended by doLookup.
                List<String> rsOutputFields = getRsOutputFields(inputFields, outputFields, rows, pStmt);
                doLookup(pStmt, dataset, inputFields, rsOutputFields, types, rows, connector);
                AuditLogger.success(parametrizedLookupSql);
                pStmt.close();
                types.clear();
                break;//success, no retry
            } catch (Exception e) {
                // On any failure the statement is closed and a new connector built, so the next
                // attempt starts on a fresh connection.
                closePreparedStatement(pStmt);
                logger.warn("action=error_in_doing_lookup attempt={}", retry + 1, e);
                logger.info("action=retry_create_jdbc_connector_in_doing_lookup retry={}", retry + 1);
                setConnector(connectionConf);
            }
        }
        return rows;
    }

    private void closePreparedStatement(PreparedStatement pStmt) {
        try {
            if (pStmt != null) {
                pStmt.close();
            }
        } catch (Exception e) {
            //pass.
        }
    }

    private List<String> getRsOutputFields(Set<String> inputFields, List<String> outputFields,
                                           List<List<String>> rows, PreparedStatement pStmt) throws SQLException {
        // With no configured output fields, all result columns become output fields; input fields
        // are then removed so they appear only once in the header.
        List<String> rsOutputFields = outputFields.isEmpty() ? getColumnNames(pStmt) : outputFields;
        rsOutputFields.removeAll(inputFields);

        List<String> header = createHeader(inputFields, rsOutputFields);
        rows.add(header);
        return rsOutputFields;
    }

    /**
     * Closes any existing connector before building a new one; on failure connector is left null
     * so the next lookup attempt tries to create it again.
     */
    private void setConnector(ConnectionConf connectionConf) {
        try {
            if (connector != null) {
                connector.close();
            }
            connector = new ConnectorFactory(keyStorePassword).create(connectionConf);
        } catch (Exception ex) {
            logger.warn("action=error_in_creating_jdbc_connector_when_doing_lookup cause={}", ex.getMessage(), ex);
            connector = null;
        }
    }

    /**
     * JDBC column indexes are 1-based, hence the loop from 1 to the column count inclusive.
     */
    private List<String> getColumnNames(PreparedStatement pstmt) throws SQLException {
        ResultSetMetaData resultSetMetaData = pstmt.getMetaData();
        int columnCount = resultSetMetaData.getColumnCount();
        List<String> rsOutputFields = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            rsOutputFields.add(resultSetMetaData.getColumnName(i));
        }
        return rsOutputFields;
    }

    private void doLookup(PreparedStatement pStmt,
                          List<List<String>> dataset,
                          Set<String> inputFields,
                          List<String> outputFields,
                          Map<String, Integer> types,
                          List<List<String>> rows,
                          JdbcConnector connector) throws SQLException {

        // Parameter slots number records times input fields; with 3 records and 2 fields there are
        // 6 slots, tracked in isParamRegisteredInStatement.
        int dataSetSize = getDataSetSize(dataset);
        int sqlBatchCount = 0;
        int batchLength = 0;
        boolean[] isParamRegisteredInStatement = new boolean[dataSetSize * inputFields.size()];
        List<Integer> recordLengthList = getRecordLengths(dataset);
        // Starts at 1 to skip the header; each record's values are bound first, then a batch may
        // be executed.
        for (int recordPosition = 1; recordPosition < dataset.size(); recordPosition++) {
            registerParametersForRecord(dataset, recordPosition, dataSetSize,
                    inputFields.toArray(new String[0]),
                    pStmt, isParamRegisteredInStatement,
                    types);
            boolean batchCommitted = commitBatchQueryIfNecessary(recordPosition, dataSetSize,
                    recordLengthList, batchLength,
                    inputFields, outputFields, rows, pStmt, isParamRegisteredInStatement, connector);
            // batchLength is passed by value, so the running total is reset here after a commit,
            // or grown by the just-bound record's length otherwise.
            if (batchCommitted) {
                sqlBatchCount++;
                batchLength = 0;
            } else {
                batchLength += recordLengthList.get(recordPosition - 1);
            }
        }
        logger.debug("action=complete_chunk_for_lookup data_set_size={} batch_count={}", dataSetSize, sqlBatchCount);
    }

    /**
     * Input fields come first, then output fields, matching the column order built by processRows.
     */
    private List<String> createHeader(Set<String> inputFields, List<String> outputFields) {
        List<String> headers = new ArrayList<>();
        headers.addAll(inputFields);
        headers.addAll(outputFields);
        return headers;
    }

    // Parameters are grouped per input field, each group holding one slot per record.
    private int getParamsPosition(int batchNum, int recordNum, int fieldIndex) {
        // Positions are 1-based because recordNum starts at 1; with batchNum 3, field 0 takes
        // slots 1 to 3 and field 1 takes slots 4 to 6, matching the order of the IN lists in the
        // SQL.
        return fieldIndex * batchNum + recordNum;
    }

    /**
     * Maps each column label to its java.sql.Types code; registerParametersForRecord looks these
     * up by input-field name.
     */
    private Map<String, Integer> checkArgumentType(String checkTypeSql, JdbcConnector connector) throws SQLException {
        Map<String, Integer> types = Maps.newHashMap();
        ResultSetMetaData meta = connector.getQueryMetadata(checkTypeSql, null);
        int count = meta.getColumnCount();
        for (int n = 0; n < count; n++) {
            String label = meta.getColumnLabel(n + 1);
            types.put(label, meta.getColumnType(n + 1));
        }
        return types;
    }

    /**
     * Subtracts the header row; an empty dataset gives 0 rather than -1.
     */
    private int getDataSetSize(List<List<String>> dataset) {
        int dataSetSize = dataset.size() - 1;
        return Math.max(dataSetSize, 0);
    }

    /**
     * Index i in the returned list belongs to dataset row i + 1.
     */
    private List<Integer> getRecordLengths(List<List<String>> dataset) {
        return dataset.stream()
                .skip(1)// skip the header
                .map(this::getRecordLength)
                .collect(Collectors.toList());
    }

    /**
     * Values could be missing in case the input field from dataset do not exist in the table.
     * The prepared statement params have to be populated by the amount of query input fields and respective values,
     * and not by the amount of input fields extracted from the search results.
     */
    private void markUnsetStatementParametersAsNull(PreparedStatement pStmt, boolean[] isParamRegisteredInStatement)
            throws SQLException {
        // Array index i matches JDBC parameter i + 1, so every placeholder holds a value before
        // execution.
        for (int i = 0; i < isParamRegisteredInStatement.length; i++) {
            if (!isParamRegisteredInStatement[i]) {
                pStmt.setNull(i + 1, Types.VARCHAR);
            }
        }
    }

    private void performLookupBatch(PreparedStatement pStmt, Set<String> infields, List<String> outfields,
                                    List<List<String>> rows, JdbcConnector connector) throws SQLException {
        // The result set is closed when the try block ends, even if reading chunks fails.
        try (ResultSet rs = pStmt.executeQuery()) {
            ConnectionConf connectionConf = lookupConf.getConnection();
            ZoneId timezone = this.getZoneId(connectionConf);
            Iterator<Map<String, List<List<String>>>> iterator = new QueryResultSetIterator(rs, 0,
                    connectionConf.getFetchSize(), timezone, connector);
            while (iterator.hasNext()) {
                Map<String, List<List<String>>> chunk = iterator.next();
                // Each metadata entry describes one column, with the column name at index 2; the
                // map turns names into positions within each data row.
                List<List<String>> metadata = chunk.get("metadata");
                Map<String, Integer> columnNameIndexMap = new HashMap<>();
                for (int i = 0; i < metadata.size(); i++) {
                    columnNameIndexMap.put(metadata.get(i).get(2), i);
                }
                this.processRows(infields, outfields, rows, chunk, columnNameIndexMap);
            }
        }
    }

    /**
     * A configured field missing from the result columns is skipped, so a row can be shorter than
     * the header.
     */
    private void processRows(Set<String> infields, List<String> outfields, List<List<String>> rows,
                             Map<String, List<List<String>>> chunk, Map<String, Integer> columnNameIndexMap) {
        List<List<String>> rowsOfData = chunk.get("rows");
        for (List<String> rowOfData : rowsOfData) {
            List<String> row = new ArrayList<>(infields.size() + outfields.size());
            for (String in : infields) {
                int index = columnNameIndexMap.getOrDefault(in, -1);
                if (index >= 0) {
                    row.add(rowOfData.get(index));
                }
            }
            for (String out : outfields) {
                int index = columnNameIndexMap.getOrDefault(out, -1);
                if (index >= 0) {
                    row.add(rowOfData.get(index));
                }
            }
            rows.add(row);
        }
    }

    /**
     * Sum of the value lengths in one record, with null values and a null record counting as 0;
     * e.g. ["ab", null, "xyz"] gives 5.
     */
    private Integer getRecordLength(List<String> rec) {
        int length = 0;
        if (rec != null) {
            length = rec.stream().mapToInt(r -> r == null ? 0 : r.length()).sum();
        }
        return length;
    }

    private void registerParametersForRecord(List<List<String>> dataset, int positionInDataSet, int dataSetSize,
                                             String[] infields, PreparedStatement pStmt,
                                             boolean[] isParamRegisteredInStatement,
                                             Map<String, Integer> types) {

        List<String> rec = dataset.get(positionInDataSet);

        for (int infieldIndex = 0; infieldIndex < infields.length; infieldIndex++) {
            int paramPositionInStatement = getParamsPosition(dataSetSize, positionInDataSet, infieldIndex);
            // A record shorter than the input-field list leaves the remaining slots unregistered,
            // so they are later bound as NULL.
            if (rec.size() > infieldIndex) {
                String val = rec.get(infieldIndex);
                try {
                    Integer defaultType = Types.VARCHAR;
                    ArgumentRegister register = new DefaultArgumentRegisterImpl();
                    // Uses the column type found for this field, falling back to VARCHAR when the
                    // field has no metadata entry.
                    register.setArgument(pStmt, paramPositionInStatement,
                            types.getOrDefault(infields[infieldIndex], defaultType), val);
                    isParamRegisteredInStatement[paramPositionInStatement - 1] = true;
                } catch (Exception e) {
                    // A value that fails to bind is flagged unset, so
                    // markUnsetStatementParametersAsNull binds NULL in its place.
                    isParamRegisteredInStatement[paramPositionInStatement - 1] = false;
                }
            } else {
                isParamRegisteredInStatement[paramPositionInStatement - 1] = false;
            }
        }
    }

    /**
     * Returned a database specific SQLBuilder.
     *
     * @param connectionConf connection conf
     * @return a SQLBuilder for specific database
     */
    private SQLBuilder getSQLBuilder(ConnectionConf connectionConf) {
        String type = connectionConf.getConnectionType();
        // Connection types other than "mysql" and "informix" use the default builder.
        switch (type) {
            case "mysql":
                return new MySQLSQLBuilderImpl();
            case "informix":
                return new InformixSQLBuilderImpl();
            default:
                return new DefaultSQLBuilderImpl();
        }
    }

    /**
     * Replace the <QUESTIONS> place holder with a list of "?" for parameter settings
     *
     * @param sql         the original sql
     * @param dataSetSize the number of questions
     * @return the parameterized SQL query
     */
    private String parameterizeSql(String sql, int dataSetSize) {
        // For 3 records this produces "?,?,?", which replaces every occurrence of the placeholder,
        // once per input field.
        String parameterList = Joiner.on(",").join(Collections.nCopies(dataSetSize, "?"));
        sql = sql.replaceAll(DbxLookupService.IN_CLAUSE_PARAM_PLACE_HOLDER, parameterList);
        return sql;
    }

    /**
     * @return return true if any queries have been committed
     */
    private boolean commitBatchQueryIfNecessary(int recordPosition, int dataSetSize,
                                                List<Integer> recordLengthList, int batchLength,
                                                Set<String> infields, List<String> outfields,
                                                List<List<String>> rows,
                                                PreparedStatement pStmt,
                                                boolean[] isParamSet,
                                                JdbcConnector connector) throws SQLException {
        boolean batchCommitted = false;
        // Record positions run from 1 to dataSetSize, so equality marks the final record.
        boolean isLastRecordInDataSet = recordPosition == dataSetSize;
        int currentRecordLength = recordLengthList.get(recordPosition - 1);
        // Looking one record ahead lets a batch close before the next record would push it over
        // the limit.
        int nextRecordLength = (isLastRecordInDataSet) ? 0 : recordLengthList.get(recordPosition);
        batchLength += currentRecordLength;

        // Commit the batch when adding the next record would reach the length limit,
        // or when the last record of the data set has been registered.
        if (batchLength + nextRecordLength >= SQL_LENGTH_LIMIT || isLastRecordInDataSet) {
            markUnsetStatementParametersAsNull(pStmt, isParamSet);
            // Flags are cleared after NULLs are bound, so the next batch starts with every slot
            // unregistered.
            Arrays.fill(isParamSet, false);
            performLookupBatch(pStmt, infields, outfields, rows, connector);
            batchCommitted = true;
        }
        return batchCommitted;
    }

    /**
     * Build SQL from the task parameters
     *
     * @return sql
     */
    String buildLookupSql() {
        Set<String> inputFields = new LinkedHashSet<>(lookupConf.getInputFields());
        List<String> outputFields = lookupConf.getOutputFields();

        String uiQuery = DataUtils.removeTrailingSemicolonInQuery(lookupConf.getQuery());
        SQLBuilder builder = this.getSQLBuilder(lookupConf.getConnection());

        // The builder quotes names in the style of the connection's database.
        String quotedInfields = builder.buildFieldNames(inputFields.toArray(new String[0]));
        String quotedOutfields = builder.buildFieldNames(outputFields.toArray(new String[0]));

        String[] whereClauses = new String[inputFields.size()];
        int index = 0;
        // One condition per input field, joined with AND, e.g. a IN (<QUESTIONS>) AND b IN
        // (<QUESTIONS>).
        for (String input_field : inputFields) {
            whereClauses[index++] = builder.buildFieldName(input_field) + " IN (" + IN_CLAUSE_PARAM_PLACE_HOLDER + ")";
        }
        String whereClause = String.join(" AND ", whereClauses);

        String lookupQuery;
        if (outputFields.isEmpty()) {
            lookupQuery = String.format(LOOKUP_WITHOUT_OUTPUT_SQL_TEMPLATE,
                    uiQuery, whereClause);
        } else {
            lookupQuery = String.format(LOOKUP_WITH_OUTPUT_SQL_TEMPLATE,
                    quotedInfields, quotedOutfields, uiQuery, whereClause);
        }
        logger.debug("action=build_lookup_sql lookup_sql={}", lookupQuery);
        return lookupQuery;
    }

    /**
     * Returns null unless local timezone conversion is enabled and a timezone is set; the result
     * is handed to QueryResultSetIterator.
     */
    private ZoneId getZoneId(ConnectionConf connectionConf) {
        String timezone = connectionConf.getTimezone();
        //check timezone and not empty
        if (connectionConf.isLocalTimezoneConversionEnabled() && StringUtils.isNotEmpty(timezone)) {
            return ZoneId.of(timezone);
        }
        return null;
    }
}
