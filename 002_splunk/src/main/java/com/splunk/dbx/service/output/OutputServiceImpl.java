/*
 * Writes events, each a map of input field names to string values, into one database table over
 * JDBC, with column mappings deciding which field fills which column and how it is bound. The
 * constructor quotes column names, fills in missing column types by probing the table, and turns
 * auto-commit off, so every later output call runs inside one transaction. When upsert is
 * configured, each output call first looks up each event's unique key and updates matching rows,
 * passing the unmatched events on to the insert step. Both steps bind through the same
 * typed-with-string-fallback path, run in batches when the driver supports them, and add to
 * running counters. close logs the counters, then commits, or rolls back after any SQL error, and
 * finally attempts to close the connector.
 */
package com.splunk.dbx.service.output;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.model.conf.Mapping;
import com.splunk.dbx.model.conf.OutputConf;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputServiceImpl implements OutputService {

    private static final Logger logger = LoggerFactory.getLogger(OutputServiceImpl.class);

    private final OutputConf outputConf;
    private final List<Mapping> mappings;
    private final String table;
    private final JdbcConnector connector;
    private final String name;
    /**
     * Set by output when a SQLException is caught; close then rolls back instead of committing.
     */
    private boolean hasError;
    /**
     * Read once from the driver metadata; when false, each row runs with executeUpdate instead of
     * being batched.
     */
    private final boolean isBatchSupported;
    /**
     * Running totals over every output call, logged by close; the Events counts are rows bound,
     * the Records counts are row counts the database reported.
     */
    private long totalToBeUpdateEvents = 0;
    private long totalToBeInsertEvents = 0;
    private long totalInsertedRecords = 0;
    private long totalUpdatedRecords = 0;
    private long totalStatusUnknownInsertion = 0;
    private long totalFailedInsertion = 0;
    private long totalStatusUnknownUpdate = 0;
    private long totalFailedUpdate = 0;
    /**
     * Update rows added to the batch but not yet executed; shared between processEvent, which
     * flushes at batchSize, and processUpdate, which resets it and flushes the remainder.
     */
    private int pendingUpdates = 0;

    /**
     * SQL types bound as BigDecimal with an explicit scale rather than passed as text.
     */
    private static final Set<Integer> decimalTypes = ImmutableSet.of(Types.DECIMAL, Types.DOUBLE, Types.FLOAT,
            Types.NUMERIC, Types.REAL);
    /**
     * Rows per batch; zero or less means no early flush, so each step runs a single batch at its
     * end.
     */
    private final int batchSize;

    public OutputServiceImpl(JdbcConnector connector, OutputConf outputConf, List<Mapping> mappings) throws SQLException {
        // Reassigns the parameter, so the quoted list is both stored and passed to
        // guessMissingType, and every SQL builder uses the quoted column names.
        mappings = connector.quoteColumnNames(mappings);
        this.outputConf = outputConf;
        this.mappings = mappings;
        this.table = outputConf.getTableName();
        this.connector = connector;
        this.name = outputConf.getTitle();
        this.hasError = false;
        this.batchSize = outputConf.getBatchSize();
        // Columns without a configured type get one from the table's result metadata; this probe
        // runs with auto-commit on.
        if (this.mappings.stream().anyMatch(m -> m.getType() == null)) {
            this.connector.setAutoCommit(true);
            this.guessMissingType(mappings, this.table, this.connector);
        }
        // From here on nothing is committed until close, which commits or rolls back the work of
        // every output call together.
        this.connector.setAutoCommit(false);
        this.isBatchSupported = this.connector.getConnection().getMetaData().supportsBatchUpdates();
    }

    @Override
    public void output(Iterable<Map<String, String>> events) {
        try {
            Connection connection = connector.getConnection();
            // With upsert, only events whose key found no existing row reach the insert; without
            // it, every event is inserted.
            Iterable<Map<String, String>> toBeInserted = outputConf.isUsingUpsert() ? processUpdate(events, connection) : events;
            processInsertion(toBeInserted, connection);
        } catch (SQLException e) {
            logger.error("SQL exception occurred during execute output {}", this.name, e);
            hasError = true;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if(hasError) {
                // Routes into the catch below so that a recorded error leads to rollback and an
                // IOException.
                throw new SQLException("error occurred during executing output");
            }

            logger.info("process total {} events", totalToBeInsertEvents + totalToBeUpdateEvents);

            logger.info("{} events need update, {} rows affected, {} update status unknown, {} failed",
                    totalToBeUpdateEvents, totalUpdatedRecords, totalStatusUnknownUpdate, totalFailedUpdate);
            logger.info("{} events need insert, {} rows affected, {} insertion status unknown, {} failed",
                    totalToBeInsertEvents, totalInsertedRecords, totalStatusUnknownInsertion, totalFailedInsertion);
            // A failing commit also reaches the rollback path below.
            this.connector.commit();
        } catch (SQLException e) {
            try{
                connector.rollback();
                logger.info("rollback successfully");
            } catch(SQLException rollbackFailedException) {
                logger.error("OOPS: rollback failed with exception", rollbackFailedException);
            }
            // Thrown even when rollback succeeded, wrapping the original SQLException.
            throw new IOException(e);
        } finally {
            try{
                // Runs after commit or rollback in every case; a failure to close is logged, not
                // thrown.
                connector.close();
            } catch (Exception e) {
                logger.error("failed to close connector", e);
            }
        }
    }

    private List<Map<String, String>> processUpdate(Iterable<Map<String, String>> events, Connection connection) throws SQLException {
        String uniqueKey = outputConf.getUniqueKey();
        String selectSql = buildSelectSql(table, mappings, uniqueKey);
        String updateSql = buildUpdateSql(table, mappings, uniqueKey);

        try (
            PreparedStatement selectStatement = connection.prepareStatement(selectSql);
            PreparedStatement updateStatement = connection.prepareStatement(updateSql)
        ) {
            // The count starts fresh because a new update statement is prepared for this call.
            pendingUpdates = 0;
            // set query timeout
            if(outputConf.getQueryTimeout() != null) {
                selectStatement.setQueryTimeout(outputConf.getQueryTimeout());
                updateStatement.setQueryTimeout(outputConf.getQueryTimeout());
            }

            // Only whether a row with the key exists matters, so one row is enough.
            selectStatement.setMaxRows(1);
            List<Map<String, String>> toBeInsertedEvents = Lists.newArrayList();

            ImmutablePair<Integer, Integer> result = processEvents(events,
                    uniqueKey,
                    toBeInsertedEvents,
                    selectStatement,
                    updateStatement, selectSql);

            int toBeUpdated = result.left;
            int actualUpdated = result.right;

            // process last batch
            if (isBatchSupported && pendingUpdates > 0) {
                actualUpdated += executeBatch(updateStatement, true);
            }

            AuditLogger.success(updateSql);

            if(toBeUpdated > 0) {
                logger.debug("{} events has been updated for output {}", result.left, this.name);
            }
            totalToBeUpdateEvents += toBeUpdated;
            totalUpdatedRecords += actualUpdated;

            return toBeInsertedEvents;
        }
        catch(Exception e) {
            // Both statements are already closed by try-with-resources when this runs; the
            // exception is logged to the audit log and rethrown.
            AuditLogger.error(selectSql + " ; " + updateSql, e);
            throw e;
        }
    }

    /**
     * Finds the mapping whose output column is the unique key, accepting it bare or wrapped in
     * backticks or brackets, since column names may have been quoted in the constructor; for
     * example key id matches output `id` or [id]. Returns the first match, or null.
     */
    private Mapping getMapping(String uniqueKey){
        Mapping keyMapping = null;
        for(Mapping mapping: mappings) {
            if(mapping.getOutput().equals(uniqueKey) || mapping.getOutput().equals("`" + uniqueKey + "`") || mapping.getOutput().equals("[" + uniqueKey + "]")) {
                keyMapping = mapping;
                break;
            }
        }
        return keyMapping;
    }

    private ImmutablePair<Integer, Integer> processEvents(Iterable<Map<String, String>> events,
                                             String uniqueKey,
                                             List<Map<String, String>> toBeInsertedEvents,
                                             PreparedStatement selectStatement, PreparedStatement updateStatement, String selectSql) throws SQLException {
        // Resolved once per call; without it the key value cannot be bound, so a missing key fails
        // the whole call.
        Mapping keyMapping = getMapping(uniqueKey);
        if(keyMapping == null) {
            throw new IllegalArgumentException("uniqueKey not found in mappings");
        }

        int  toBeUpdated = 0;
        int actualUpdated = 0;
        // Sums, per event, whether it matched (0 or 1) and the rows reported for it; in batch mode
        // the second value is nonzero only for the event that triggered a flush.
        for (Map<String, String> event : events) {
            ImmutablePair<Integer, Integer> result = processEvent(selectStatement, event, keyMapping, selectSql, uniqueKey, updateStatement, toBeInsertedEvents);
            toBeUpdated += result.left;
            actualUpdated += result.right;
        }

        return new ImmutablePair<>(toBeUpdated, actualUpdated);
    }

    private ImmutablePair<Integer, Integer> processEvent(PreparedStatement selectStatement, Map<String, String> event, Mapping keyMapping, String selectSql, String uniqueKey, PreparedStatement updateStatement, List<Map<String, String>> toBeInsertedEvents) throws SQLException {
        int toBeUpdated = 0;
        int actualUpdated = 0;

        // The key is bound with its mapping's type as the select's only parameter.
        setParameter(selectStatement, 1, event.get(keyMapping.getInput()), keyMapping);
        try (ResultSet rs = selectStatement.executeQuery()) {
            AuditLogger.success(selectSql);
            // A matching row means update; no row sends the event to the insert list.
            if(rs.next()) {
                // Parameter order must follow buildUpdateSql: non-key columns in mapping order,
                // then the key for the WHERE clause. With mappings id,name,age and key id, name
                // binds to 1, age to 2 and id to 3.
                int index = 1;
                for(Mapping mapping: mappings) {
                    if(mapping.getOutput().equals(uniqueKey)) {
                        continue;
                    }
                    setParameter(updateStatement, index ++ , event.get(mapping.getInput()), mapping);
                }
                setParameter(updateStatement, index, event.get(keyMapping.getInput()), keyMapping);
                toBeUpdated++;
                if (isBatchSupported) {
                    updateStatement.addBatch();
                    pendingUpdates++;
                    // Flushing resets the shared counter; the final partial batch is left for
                    // processUpdate.
                    if(batchSize > 0 && pendingUpdates >= batchSize) {
                        actualUpdated += executeBatch(updateStatement, true);
                        pendingUpdates = 0;
                    }
                }
                else {
                    // Without batch support the row count comes back at once.
                    actualUpdated += updateStatement.executeUpdate();
                }

            } else {
                toBeInsertedEvents.add(event);
            }
        }

        return new ImmutablePair<>(toBeUpdated, actualUpdated);
    }

    /**
     * Inserts each given event with one prepared INSERT, binding mapping values in the same order
     * as the column list, and adds the bound and reported counts to the insert totals.
     */
    private void processInsertion(Iterable<Map<String, String>> events, Connection connection) throws SQLException {
        String sql = buildAppendSql(table, mappings);
        try (
            PreparedStatement preparedStatement = connection.prepareStatement(sql)
        ) {

            // set query timeout
            if(outputConf.getQueryTimeout() != null) {
                preparedStatement.setQueryTimeout(outputConf.getQueryTimeout());
            }

            int totalEvents = 0;
            int pendingEvents = 0;
            int actualInserted = 0;

            for (Map<String, String> event : events) {
                // Parameters restart at 1 for each event; an event without a mapped field binds
                // null for that column.
                int index = 1;

                for (Mapping mapping : mappings) {
                    setParameter(preparedStatement, index ++ , event.get(mapping.getInput()), mapping);
                }
                if (isBatchSupported) {
                    preparedStatement.addBatch();
                    pendingEvents++;
                    // For example batchSize 100 and 250 events flush at 100 and 200, leaving 50
                    // for the last batch below.
                    if(batchSize > 0 && pendingEvents >= batchSize) {
                        actualInserted += executeBatch(preparedStatement, false);
                        pendingEvents = 0;
                    }
                } else {
                    actualInserted += preparedStatement.executeUpdate();
                }
                // Counts events bound, not rows the database confirmed; the two can differ, as the
                // close summary shows.
                totalEvents ++;
            }

            // process last batch
            if (isBatchSupported && pendingEvents > 0) {
                actualInserted += executeBatch(preparedStatement, false);
            }
            if(totalEvents > 0) {
                logger.debug("{} events inserted into database for output {}", totalEvents, this.name);
            }

            totalToBeInsertEvents += totalEvents;
            totalInsertedRecords += actualInserted;
            AuditLogger.success(sql);
        }
        catch(Exception e) {
            AuditLogger.error(sql, e);
            throw e;
        }
    }

    /**
     * Runs the pending batch and sorts each per-row result: positive counts are summed and
     * returned, SUCCESS_NO_INFO adds to the unknown total and EXECUTE_FAILED to the failed total,
     * picked by updating. For results [1, 1, SUCCESS_NO_INFO, 0] it returns 2 and adds 1 unknown;
     * a zero counts in none of the three.
     */
    private int executeBatch(PreparedStatement preparedStatement, boolean updating) throws SQLException {

        int res[] = preparedStatement.executeBatch();

        int updatedCount = IntStream.of(res).filter(r -> r > 0).sum();

        // success but count unknown
        int unknownCount = (int) IntStream.of(res).filter(r -> r == Statement.SUCCESS_NO_INFO).count();
        if(unknownCount > 0) {
            logger.warn("{} {} succeeded, but the number of affected rows is unknown", unknownCount, updating ? "update" : "insertion");
            if (updating) {
                totalStatusUnknownUpdate += unknownCount;
            } else {
                totalStatusUnknownInsertion = totalStatusUnknownInsertion + unknownCount;
            }
        }

        int failedCount = (int) IntStream.of(res).filter(r -> r == Statement.EXECUTE_FAILED).count();
        if(failedCount > 0) {
            logger.error("{} {} failed", failedCount, updating ? "update" : "insertion");
            if (updating) {
                totalFailedUpdate += failedCount;
            } else {
                totalFailedInsertion = totalFailedInsertion + failedCount;
            }
        }

        return updatedCount;
    }

    /**
     * Binds a typed value unless the mapping is flagged; on any failure it flags the mapping and
     * binds the same value as a string. The flag lives on the shared Mapping, so after one failure
     * every later value of that column, in this and later calls, goes straight to setString; a
     * DECIMAL mapping given abc, for example, fails in BigDecimal and falls back.
     */
    private void setParameter(PreparedStatement stmt, int index, String val, Mapping mapping) throws SQLException {
        if (!mapping.isSetStringNeeded()) {
            try {
                setParameterAsObject(stmt, index, val, mapping.getType());
            } catch (Exception e) {
                logger.warn("failed to set parameter for val {}, index is {}, type is {}, fallback to setString",
                        val, index, mapping.getType(), e);
                mapping.setSetStringNeeded(true);
            }
        }

        if (mapping.isSetStringNeeded()) {
            setParameterAsString(stmt, index, val);
        }
    }

    @VisibleForTesting
    void setParameterAsObject(PreparedStatement stmt, int index, String val, Integer type) throws SQLException {
        // An untyped mapping passes the string as is and leaves conversion to the driver.
        if (type == null) {
            stmt.setObject(index, val);
        } else if (decimalTypes.contains(type)) {
            if (val != null) {
                // Passing the parsed scale keeps every fractional digit; 12.345 has scale 3. A
                // non-numeric value throws NumberFormatException, which setParameter catches.
                BigDecimal numericValue = new BigDecimal(val);
                stmt.setObject(index, numericValue, type, numericValue.scale());
            } else {
                // A null value is bound as SQL null of the column's type.
                stmt.setObject(index, null, type);
            }
        } else {
            // Other types rely on the driver to convert the string to the given SQL type.
            stmt.setObject(index, val, type);
        }
    }

    private void setParameterAsString(PreparedStatement stmt, int index, String val) throws SQLException {
        stmt.setString(index, val);
    }

    /**
     * With outputs id,name the result is INSERT INTO t (id,name) values (?,?), one placeholder per
     * mapping in mapping order.
     */
    private String buildAppendSql(String table, List<Mapping> mappings) {
        String template = "INSERT INTO %s (%s) values (%s)";
        String columns = mappings.stream().map(Mapping::getOutput).collect(Collectors.joining(","));
        String values = mappings.stream().map(c -> "?").collect(Collectors.joining(","));
        return String.format(template, table, columns, values);
    }

    /**
     * For example SELECT id,name FROM t WHERE id=?; the selected columns are never read, only
     * whether a row comes back.
     */
    private String buildSelectSql(String table, List<Mapping> mappings, String uniqueKey) {
        String template = "SELECT %s FROM %s WHERE %s=?";
        String columns = mappings.stream().map(Mapping::getOutput).collect(Collectors.joining(","));
        return String.format(template, columns, table, uniqueKey);
    }

    /**
     * Mappings id,name,age with key id give UPDATE t SET name=?,age=? WHERE id=?; the key is
     * dropped from SET by exact string match.
     */
    private String buildUpdateSql(String table, List<Mapping> mappings, String uniqueKey) {
        String template = "UPDATE %s SET %s WHERE %s=?";
        String setClause = mappings.stream().filter(m -> !m.getOutput().equals(uniqueKey)).map(m -> m.getOutput() + "=?").collect(Collectors.joining(","));
        return String.format(template, table, setClause, uniqueKey);
    }

    /**
     * Types are matched by position: the probe selects the untyped columns in list order, so the
     * n-th result column's type goes to the n-th untyped mapping. setType changes the Mapping
     * objects this instance holds.
     */
    private void guessMissingType(List<Mapping> mappings, String tableName, JdbcConnector connector) throws SQLException {
        List<Mapping> missed = mappings.stream().filter(m -> m.getType() == null).collect(Collectors.toList());
        if (!missed.isEmpty()) {
            String probeSql = "SELECT %s from %s";
            String columns = missed.stream().map(Mapping::getOutput).collect(Collectors.joining(","));
            probeSql = String.format(probeSql, columns, tableName);
            // The result set and its statement are closed together, releasing the probe before any
            // output runs.
            try (ResultSet rs = connector.executeQuery(probeSql, null, 1, null, null);
                 Statement probeStatement = rs.getStatement()) {
                ResultSetMetaData meta = rs.getMetaData();
                int index = 1;
                for ( Mapping mapping : missed ) {
                    mapping.setType(meta.getColumnType(index++));
                }
            }
        }
    }
}
