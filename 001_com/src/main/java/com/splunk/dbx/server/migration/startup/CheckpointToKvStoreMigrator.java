/*
 * Moves the checkpoint of one DB input into the store behind checkpointManager. It takes the
 * checkpoint from the checkpoint file when one loads, and otherwise builds it from the input's
 * configuration. migrateCheckpoint is the only entry point and uses both injected managers.
 * Whichever source supplies the checkpoint, it is saved again through checkpointManager.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointFileManager;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointManager;
import com.splunk.dbx.server.task.Checkpoint;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for migrating from checkpoint kept by default in file system to KV Store
 */
public class CheckpointToKvStoreMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(CheckpointToKvStoreMigrator.class);

    private final DbInputCheckpointManager checkpointManager;
    private final DbInputCheckpointFileManager checkpointFileManager;

    @Inject
    public CheckpointToKvStoreMigrator(DbInputCheckpointManager checkpointManager,
            DbInputCheckpointFileManager checkpointFileManager) {
        this.checkpointManager = checkpointManager;
        this.checkpointFileManager = checkpointFileManager;
    }

    public Checkpoint migrateCheckpoint(InputConf inputConf) {

        // Only advanced-mode inputs are accepted; any other input fails at once with an unchecked
        // exception that carries no message.
        if (!inputConf.isAdvancedMode()) {
            throw new RuntimeException();
        }
        LOG.info("Migrating checkpoint for DB Input {}", inputConf.getTitle());
        // The loaders are tried in order, and findFirst stops at the first non-empty result, so
        // initializeFromConf is not called when the file load succeeds. If both loaders are empty,
        // the input title goes into the thrown message.
        Checkpoint checkpoint = Stream.<Function<InputConf, Optional<Checkpoint>>>of(
                checkpointFileManager::load,
                checkpointManager::initializeFromConf)
                .map(loader -> loader.apply(inputConf))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format(
                        "Can't find checkpoint for input %s", inputConf.getTitle())));

        // Only the value and column type of the found checkpoint are passed on, and the method
        // returns whatever save produces.
        return checkpointManager.save(inputConf, checkpoint.getValue(), checkpoint.getColumnType());
    }

}
