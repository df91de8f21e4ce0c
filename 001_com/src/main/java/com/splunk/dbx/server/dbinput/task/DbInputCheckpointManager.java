/*
 * Stores, reads and deletes rising-column checkpoints for DB inputs in a KV Store repository,
 * converting between DefaultCheckpoint and the stored DbInputCheckpoint through the mapper. save
 * and load accept only inputs in advanced mode. save updates the record named by the input's
 * checkpoint key when one is set and creates a new record otherwise; each written checkpoint is
 * stamped with the app version and the current time. initializeFromConf builds a checkpoint from
 * the configured initial value without touching the store. Write failures surface as
 * WriteCheckpointFailException and read failures as ReadCheckpointFailException.
 */
package com.splunk.dbx.server.dbinput.task;

import com.splunk.dbx.exception.ConfWriteException;
import com.splunk.dbx.model.conf.DbInputCheckpoint;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.repository.DbInputCheckpointKvStoreRepository;
import com.splunk.dbx.server.api.mapper.DbInputCheckpointMapper;
import com.splunk.dbx.server.exception.ReadCheckpointFailException;
import com.splunk.dbx.server.exception.WriteCheckpointFailException;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;
import com.splunk.dbx.server.task.Version2CheckpointDecorator;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInputCheckpointManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbInputCheckpointManager.class);
    /**
     * The format is ISO-8601 with milliseconds and offset (yyyy-MM-dd'T'HH:mm:ss.SSSZZ). Joda
     * formatters are immutable, so one static instance is shared.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTime();
    private final String appVersion;
    private final DbInputCheckpointKvStoreRepository checkpointRepository;
    private final DbInputCheckpointMapper checkpointMapper;

    @Inject
    public DbInputCheckpointManager(@Named("appVersion") String appVersion,
                                      DbInputCheckpointKvStoreRepository checkpointRepository,
                                      DbInputCheckpointMapper checkpointMapper) {
        this.appVersion = appVersion;
        this.checkpointRepository = checkpointRepository;
        this.checkpointMapper = checkpointMapper;
    }

    public Checkpoint save(InputConf inputConf, String value, Integer type) {
        // isAdvancedMode is the rising-column switch. Other inputs are rejected with
        // IllegalArgumentException before any store access.
        if (!inputConf.isAdvancedMode()) {
            throw new IllegalArgumentException(
                    String.format("DB Input %s is not in rising mode, checkpoint can't be saved", inputConf.getTitle())
            );
        }

        LOGGER.info("saving checkpoint for input title={}", inputConf.getTitle());
        return saveCheckpoint(inputConf, value, type);
    }

    public Checkpoint load(InputConf inputConf) {
        if (!inputConf.isAdvancedMode()) {
            throw new IllegalArgumentException(
                    String.format("DB Input %s is not in rising mode, checkpoint can't be loaded", inputConf.getTitle())
            );
        }

        LOGGER.info("loading checkpoint for input title={}", inputConf.getTitle());
        try {
            // An absent record becomes a RuntimeException, so it and any unchecked error from the
            // repository or mapper end in the single ReadCheckpointFailException below. The mapped
            // checkpoint is returned as it is, not wrapped in Version2CheckpointDecorator.
            return loadFromKvStore(inputConf).orElseThrow(
                    () -> new RuntimeException(String.format("Can't find checkpoint for DB Input %s", inputConf.getTitle()))
            );
        } catch (RuntimeException e) {
            LOGGER.error("error loading checkpoint for input title={}", inputConf.getTitle(), e);
            throw new ReadCheckpointFailException();
        }
    }

    /**
     * Unlike save and load, delete does not check advanced mode. It passes the input's checkpoint
     * key, which can be null, straight to the repository.
     */
    public void delete(InputConf inputConf) {
        LOGGER.info("deleting checkpoint for input title={}", inputConf.getTitle());
        try {
            checkpointRepository.delete(inputConf.getCheckpointKey());
        } catch (ConfWriteException e) {
            LOGGER.error("error deleting checkpoint for input title={}", inputConf.getTitle(), e);
            throw new WriteCheckpointFailException();
        }
    }

    public Optional<Checkpoint> initializeFromConf(InputConf conf) {
        // Returns empty when no initial checkpoint is configured. Otherwise only the value and
        // column type are copied; key, app version and timestamp are not set here.
        if (conf.getInitCheckpoint() != null) {
            LOGGER.debug("initializing checkpoint for input title={}", conf.getTitle());
            final DefaultCheckpoint checkpoint = new DefaultCheckpoint();
            checkpoint.setValue(conf.getInitCheckpoint().getValue());
            checkpoint.setColumnType(conf.getInitCheckpoint().getColumnType());
            LOGGER.debug("initialized checkpoint value={} for input title={}", checkpoint, conf.getTitle());
            return Optional.of(new Version2CheckpointDecorator(checkpoint));
        } else {
            LOGGER.warn("no init checkpoint found for input title={}", conf.getTitle());
            return Optional.empty();
        }
    }

    private Checkpoint saveCheckpoint(InputConf inputConf, String value, Integer type) {
        LOGGER.debug("saving checkpoint value={} type={} for input title={}", value, type, inputConf.getTitle());
        try {
            Checkpoint checkpoint;
            // Whether a checkpoint key is present decides between update and create. A newly
            // created key is returned in the Checkpoint but is not written back into inputConf by
            // this class.
            if (inputConf.getCheckpointKey() != null) {
                LOGGER.info("checkpointKey={} present for input title={}, updating checkpoint", inputConf.getCheckpointKey(), inputConf.getTitle());
                checkpoint = update(inputConf.getTitle(), inputConf.getCheckpointKey(), value, type);
            } else {
                LOGGER.info("no checkpointKey present for input title={}, creating new checkpoint", inputConf.getTitle());
                checkpoint = create(inputConf.getTitle(), value, type);
            }
            LOGGER.info("checkpoint saved successfully for checkpointKey={}", checkpoint.getKey());
            return checkpoint;
        } catch (ConfWriteException e) {
            LOGGER.error("error saving checkpoint for input title={}", inputConf.getTitle(), e);
            throw new WriteCheckpointFailException();
        }
    }

    /**
     * The key returned by the repository is only logged; the returned checkpoint carries the key
     * that was passed in.
     */
    private Checkpoint update(String inputName, String checkpointKey, String newCheckpointValue, Integer newCheckpointColumnType) throws ConfWriteException {
        LOGGER.debug("begin update checkpoint checkpointKey={} for input inputName={}", checkpointKey, inputName);
        DefaultCheckpoint checkpoint = generateCheckpoint(newCheckpointValue, newCheckpointColumnType);
        checkpoint.setKey(checkpointKey);
        DbInputCheckpoint dbInputCheckpoint = checkpointMapper.defaultCheckpointToDbInputCheckpoint(checkpoint);
        dbInputCheckpoint.setInputName(inputName);
        LOGGER.debug("updating checkpoint value={}", dbInputCheckpoint);
        String updatedCheckpointKey = checkpointRepository.update(dbInputCheckpoint);
        LOGGER.debug("checkpoint checkpointKey={} successfully updated for input inputName={}", updatedCheckpointKey, inputName);
        return checkpoint;
    }

    private Checkpoint create(String inputName, String newCheckpointValue, Integer newCheckpointColumnType) throws ConfWriteException {
        LOGGER.debug("begin create checkpoint for input inputName={}", inputName);
        DefaultCheckpoint checkpoint = generateCheckpoint(newCheckpointValue, newCheckpointColumnType);
        DbInputCheckpoint dbInputCheckpoint = checkpointMapper.defaultCheckpointToDbInputCheckpoint(checkpoint);
        dbInputCheckpoint.setInputName(inputName);
        LOGGER.debug("creating checkpoint value={}", dbInputCheckpoint);
        String createdCheckpointKey = checkpointRepository.create(dbInputCheckpoint);
        LOGGER.debug("checkpoint checkpointKey={} successfully created for input inputName={}", createdCheckpointKey, inputName);
        // The key is assigned only after create, because the store produces it; the checkpoint
        // mapped before the call has no key set.
        checkpoint.setKey(createdCheckpointKey);
        return checkpoint;
    }


    /**
     * Each saved checkpoint gets the injected app version and a timestamp of the current time in
     * the JVM's default zone, so two saves of the same value differ in timestamp.
     */
    private DefaultCheckpoint generateCheckpoint(String value, Integer type) {
        DefaultCheckpoint defaultCheckpoint = new DefaultCheckpoint()
                .withCheckpointValue(value)
                .withAppVersion(appVersion)
                .withColumnType(type)
                .withTimestamp(DATE_TIME_FORMATTER.print(new DateTime()));
        LOGGER.debug("generated default checkpoint value={}", defaultCheckpoint);
        return defaultCheckpoint;
    }

    /**
     * An empty repository result stays an empty Optional; the mapper runs only on a found record.
     */
    private Optional<Checkpoint> loadFromKvStore(InputConf conf) {
        LOGGER.debug("loading checkpoint by checkpointKey={} from KV Store for input title={}", conf.getCheckpointKey(), conf.getTitle());
        return checkpointRepository.get(conf.getCheckpointKey())
                .map(checkpointMapper::dbInputCheckpointToDefaultCheckpoint);
    }
}
