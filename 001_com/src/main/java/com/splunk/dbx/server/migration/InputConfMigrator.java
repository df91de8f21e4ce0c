/*
 * Brings a stored input configuration up to date at runtime in three steps: a timestamp column
 * name becomes its 1-based column position, read from the query's result set metadata; an empty
 * index-time mode is derived from that position; and an advanced-mode input without a checkpoint
 * key gets one from the KV-store checkpoint migrator. The steps run in that order, each later step
 * running only if the earlier ones succeeded. A successful result is queued on the async updater,
 * whose lock set also answers isLocked until the write lands.
 */
package com.splunk.dbx.server.migration;

import com.google.common.annotations.VisibleForTesting;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.exception.ConfMigrationFailException;
import com.splunk.dbx.server.migration.startup.CheckpointToKvStoreMigrator;
import com.splunk.dbx.server.task.Checkpoint;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InputConfMigrator migrates input conf
 * 1. timestamp column name to position
 * 2. if in index-time mode is null
 */
public class InputConfMigrator implements Migrator<InputConf> {
    private static final Logger logger = LoggerFactory.getLogger(InputConfMigrator.class);
    /**
     * Written over the column name after a successful lookup, so
     * isTimestampColumnMigrationRequired is false on the next pass.
     */
    private static final String EMPTY = "";

    @Inject
    private AsyncUpdater<InputConf> updater;

    @Inject
    private ConnectorFactory connectorFactory;

    @Inject
    private CheckpointToKvStoreMigrator checkpointFileToKVStoreMigrator;

    /**
     * if timestamp column name is not blank, migrate it to position
     */
    @Override
    public boolean migrate(final InputConf inputConf) throws ConfMigrationFailException {
        // Starts true so an input that needs nothing, or needs only checkpoint migration, reports
        // success.
        boolean result = true;
        boolean isCheckpointMigrationRequired = isCheckpointMigrationRequired(inputConf);
        boolean isTimestampClomnNameMigrationRequired = isTimestampColumnMigrationRequired(inputConf);
        boolean isIndexTimeModeMigrationRequired = inputConf.isIndexTimeModeEmpty();
        if (isTimestampClomnNameMigrationRequired || isIndexTimeModeMigrationRequired || isCheckpointMigrationRequired) {
            logger.debug("action=migrating_input input={}", inputConf);

            if (isTimestampClomnNameMigrationRequired) {
                result = migrateTimestamp(inputConf);
            }

            // Runs after the timestamp step so it sees the position that step just set; a failed
            // lookup keeps result false and skips this step.
            if (result && isIndexTimeModeMigrationRequired) {
                result = migrateIndexTimeMode(inputConf);
            }

            // Does not change result; an exception it throws propagates out of migrate, so the
            // update is not queued.
            if (result && isCheckpointMigrationRequired) {
                migrateCheckpoint(inputConf);
            }

            // Only a successful migration is queued for writing; on failure the stored conf is
            // left as it was and the name is still non-empty, so the next call tries again.
            if (result) {
                logger.info("runtime migration of input {} succeeded!", inputConf.getName());
                updater.update(inputConf);
            } else {
                logger.warn("runtime migration of input {} failed!", inputConf.getName());
            }
        } else {
            logger.debug("action=skip_migration_nothing_to_migrate input={}", inputConf.getTitle());
        }
        return result;
    }

    private void migrateCheckpoint(final InputConf inputConf) {
        logger.debug("action=migrating_file_checkpoint_to_kv_store input={}", inputConf.getName());
        Checkpoint checkpoint = checkpointFileToKVStoreMigrator.migrateCheckpoint(inputConf);
        // Storing the key makes isCheckpointMigrationRequired false for later calls.
        inputConf.setCheckpointKey(checkpoint.getKey());
        logger.info("action=migrated_file_checkpoint_to_kv_store input={} checkpoint_key={}",
                inputConf.getName(), inputConf.getCheckpointKey());
    }

    private boolean migrateTimestamp(final InputConf inputConf) {
        boolean result;
        // The pool flag is forced on for the metadata query and restored afterwards, even when the
        // query fails, because the catch below swallows every exception; for example false becomes
        // true during the query and false again before returning.
        boolean isPoolUsed =  inputConf.getConnection().isUseConnectionPool();
        inputConf.getConnection().setUseConnectionPool(true);

        logger.debug("action=creating_db_connection_for_migration input={}", inputConf.getTitle());
        try (JdbcConnector connector = createConnector(inputConf)) {
            ResultSetMetaData resultSetMetaData = connector.getQueryMetadata(inputConf.getQuery(), null);
            result = migrateTimestampColumn(inputConf, resultSetMetaData);
        } catch (Exception e) {
            logger.warn("failed to migrate input {}", inputConf.getName(), e);
            result = false;
        }
        inputConf.getConnection().setUseConnectionPool(isPoolUsed);
        return result;
    }

    private boolean migrateIndexTimeMode(final InputConf inputConf) {
        // A positive position selects dbColumn, no position selects current, and zero or a
        // negative value fails; for example 3 gives dbColumn and 0 returns false.
        if (inputConf.getInputTimestampColumnPosition() != null && inputConf.getInputTimestampColumnPosition() > 0) {
            inputConf.setIndexTimeMode(InputConf.IndexTimeMode.dbColumn);
        } else if (inputConf.getInputTimestampColumnPosition() == null) {
            inputConf.setIndexTimeMode(InputConf.IndexTimeMode.current);
        } else {
            logger.warn("invalid column position for timestamp column, input name is {}", inputConf.getName());
            return false;
        }
        return true;
    }

    private boolean migrateTimestampColumn(InputConf inputConf, ResultSetMetaData resultSetMetaData) {
        int pos = columnNameToPosition(resultSetMetaData, inputConf.getInputTimestampColumnName());
        // Only a position found by the lookup (at least 1) changes the conf; -1 leaves the name in
        // place so the migration is retried.
        if (pos > 0) {
            inputConf.setInputTimestampColumnPosition(pos);
            logger.info("migrate input {}... timestamp column name {} to position {}", inputConf.getName(),
                    inputConf.getInputTimestampColumnName(), inputConf.getInputTimestampColumnPosition());
            inputConf.setInputTimestampColumnName(EMPTY);
            return true;
        }
        return false;
    }

    private boolean isTimestampColumnMigrationRequired(final InputConf inputConf) {
        // Null and empty names both mean nothing to migrate.
        return StringUtils.isNotEmpty(inputConf.getInputTimestampColumnName());
    }

    private boolean isCheckpointMigrationRequired(final InputConf inputConf) {
        // Only advanced-mode inputs that still lack a checkpoint key need the KV-store migration.
        return inputConf.isAdvancedMode() && StringUtils.isEmpty(inputConf.getCheckpointKey());
    }

    @VisibleForTesting
    protected JdbcConnector createConnector(InputConf inputConf) throws SQLException {
        return connectorFactory.create(inputConf.getConnection());
    }

    @Override
    public boolean isLocked(String name) {
        // True from the moment a conf is queued until the updater writes it successfully.
        return updater.isLocked(name);
    }

    /**
     * migrate column name to position
     * 1. find the column with the given name, return its index
     * 2. if column not found, return -1
     * 3. if there are dup column names, select the first one
     */
    @VisibleForTesting
    int columnNameToPosition(final ResultSetMetaData resultSetMetaData, String columnName) {
        // Validate.notNull throws NullPointerException here, outside the try, so a null name is
        // not turned into -1.
        Validate.notNull(columnName, "Column name must not be null");

        // p holds the first matching column and q the last; if they are equal at the end, the name
        // is unique.
        int p = -1;
        int q = -1;

        try {
            // JDBC columns are numbered from 1 and labels are compared case-sensitively; with
            // labels ID, TS, TS and name "TS", p is 2 and q is 3, so 2 is returned with a
            // duplicate warning, while "ts" returns -1.
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                if (columnName.equals(resultSetMetaData.getColumnLabel(i))) {
                    if (p == -1) {
                        p = i;
                    }
                    q = i;
                }
            }

            if (p == -1) {
                logger.warn("action=column_name_to_position_migration_failed_not_found can not find given column name: {}", columnName);
                return -1;
            }

            if (p == q) {
                logger.debug("action=column_name_to_position_migration_succeed column_name={}, column_index={}", columnName, p);
                return p;
            } else {
                logger.warn("action=column_name_to_position_migration_failed_duplicate ambiguous column name {}, two or more columns have the same name, select first one found", columnName);
                return p;
            }
        } catch (Exception e) {
            // Any metadata error also yields -1, which migrateTimestampColumn treats as not found.
            logger.warn("action=get_statement_metadata_failed", e);
            return -1;
        }
    }
}
