/*
 * Easy Batch record reader that streams the rows of one database input query. open migrates the
 * task's input configuration, creates a JDBC connector and runs the query; in advanced mode it
 * binds the saved checkpoint value as the single parameter. readRecord then advances the shared
 * ResultSet one row per call and returns null when the rows or the task limit run out. close
 * releases the result set and the connector so the reader can be opened again. Each record carries
 * the live ResultSet, not a copy of the row.
 */
package com.splunk.dbx.server.dbinput.recordreader;

import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.exception.ConfMigrationFailException;
import com.splunk.dbx.server.migration.Migrator;
import com.splunk.dbx.server.task.Checkpoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;

import org.easybatch.core.reader.RecordReader;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Header;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInputRecordReader implements RecordReader {
    private static final Logger logger = LoggerFactory.getLogger(DbInputRecordReader.class);

    private final ConnectorFactory connectorFactory;
    private final DbInputTask task;
    /**
     * Non-final because open creates it and close clears it; together with resultSet, it shows
     * whether the reader is open.
     */
    private JdbcConnector connector;
    private final Migrator<InputConf> inputConfMigrator;

    /**
     * Counts the rows handed out since open; it numbers the record headers and is compared against
     * the task limit.
     */
    private long recordsCount;
    private ResultSet resultSet;

    public DbInputRecordReader(ConnectorFactory connectorFactory,
                               DbInputTask task,
                               Migrator<InputConf> inputConfMigrator) {
        this.connectorFactory = connectorFactory;
        this.task = task;
        this.inputConfMigrator = inputConfMigrator;
    }

    @Override
    public void open() throws Exception {
        // If either resource is still set, close was not called, and a second open would overwrite
        // the first connection without closing it.
        if (resultSet != null || connector != null) {
            throw new IllegalStateException("This reader has not been closed, it cannot be opened twice");
        }
        logger.debug("action=opening_db_reader task={}", this.task.getName());
        // Migration runs before the connector is created, so a failed migration throws without
        // opening any database connection.
        migrateInputConfiguration();

        resultSet = executeQuery();
    }

    private ResultSet executeQuery() throws SQLException {
        InputConf inputConf = task.getInputConf();
        AuditLogger.initMDC("dbinput", inputConf.getConnectionName(), inputConf.getTitle());

        ConnectionConf connectionConf = task.getConnectionConf();
        connector = connectorFactory.create(connectionConf);

        String query = inputConf.getQuery();
        logger.info("action=db_input_record_reader_is_opened task={} query={}", task.getName(), query);
        ResultSet rs;
        int fetchSize = inputConf.getFetchSize();
        int limit = task.getLimit();
        int queryTimeout = inputConf.getQueryTimeout();
        // Without advanced mode the query gets no bound parameters; the limit is passed to the
        // connector in both branches.
        if (!task.isAdvancedMode()) {
            logger.debug("action=exec_batch_input_query limit={}", limit);

            rs = connector.executeQuery(query, null, limit, fetchSize, queryTimeout, connectionConf.getUsername());
        } else {
            Checkpoint checkpoint = task.loadCheckpoint();
            Object checkpointValue = checkpoint.getValueAsObject();
            Integer checkpointType = checkpoint.getColumnType();
            logger.debug("action=exec_input_query_with_checkpoint_value_and_type, checkpointValue={}, checkpointType={}, limit={}", checkpointValue, checkpointType, limit);
            rs = connector.executeQuery(query, Collections.singletonList(checkpointValue), Collections.singletonList(checkpointType), limit, fetchSize, queryTimeout, connectionConf.getUsername());
        }
        return rs;
    }

    private void migrateInputConfiguration() {
        InputConf inputDef = task.getInputConf();
        if (inputConfMigrator.migrate(inputDef)) {
            task.setInputConf(inputDef);
        } else {
            logger.error("skip running input {} because runtime migration failed", inputDef.getName());
            throw new ConfMigrationFailException("input", inputDef.getName());
        }
    }

    private boolean hasNextRecord() {
        // The limit is checked before resultSet.next(), so the cursor never moves past the last
        // returned row. For example, with a limit of 3, the fourth call sees recordsCount 3 and
        // returns false without fetching.
        boolean reachLimit = task.isLimited() && recordsCount >= task.getLimit();
        try {
            return !reachLimit && resultSet.next();
        } catch (SQLException e) {
            // readRecord is declared without checked exceptions, so a driver error surfaces here
            // as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Record<ResultSet> readRecord() {
        if (resultSet == null) {
            throw new IllegalStateException("Reader is not opened, records cannot be read");
        }

        if (!hasNextRecord()) {
            // A null return tells Easy Batch the input is exhausted.
            return null;
        }

        // Incremented before the header is built, so the first record gets number 1.
        ++recordsCount;
        // the result set has been bound to the row, client code must not use the resultset object elsewhere
        // but in the record processor only
        return new GenericRecord<>(new Header(recordsCount, task.getSource(), new Date()), resultSet);
    }

    @Override
    public void close() throws Exception {
        logger.debug("action=closing_db_reader task={}", this.task.getName());
        // Resetting here lets a reopened reader count and apply the limit from zero again.
        recordsCount = 0;

        AuditLogger.clearMDC();

        // The finally block clears resultSet and closes the connector even if closing the result
        // set throws.
        try {
            if (this.resultSet != null) {
                this.resultSet.close();
            }
        } finally {
            resultSet = null;

            if (this.connector != null) {
                this.connector.close();
                connector = null;
            }
        }
    }
}
