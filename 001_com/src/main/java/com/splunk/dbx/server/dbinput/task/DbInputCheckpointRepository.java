/*
 * Keeps rising-column checkpoints for advanced-mode inputs as files of JSON lines, one file per
 * sanitized input title, backed by a write-through in-memory cache. Saving may first rotate an
 * oversized file to its backup name, then appends a timestamped JSON line and caches it. Loading
 * returns the cached entry or parses the file's last line, asks the database for a missing column
 * type, and wraps the result. Deleting drops the cache entry and removes the file and its backup.
 * The constructor refuses a checkpoint directory that is not a readable, writable directory.
 */
package com.splunk.dbx.server.dbinput.task;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.exception.InvalidConfigurationException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.exception.CheckpointFilePermissionException;
import com.splunk.dbx.server.exception.CheckpointFileTypeException;
import com.splunk.dbx.server.exception.CheckpointTypeCheckException;
import com.splunk.dbx.server.exception.ReadCheckpointFailException;
import com.splunk.dbx.server.exception.WriteCheckpointFailException;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;
import com.splunk.dbx.server.task.Version2CheckpointDecorator;
import com.splunk.dbx.server.util.ConfFileNameUtil;
import com.splunk.dbx.server.util.ResultSetMetaDataUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class managing checkpoints for advanced mode input
 */
public class DbInputCheckpointRepository {
    private static final Logger logger = LoggerFactory.getLogger(DbInputCheckpointRepository.class);
    /**
     * ISO-8601 date-time printer used to stamp the timestamp on each new checkpoint.
     */
    private static final DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTime();

    /**
     * Holds the latest checkpoint per input title. It is filled by save and by the first load, and
     * an entry is removed when its checkpoint is deleted.
     */
    private final Map<String, Checkpoint> cache;

    /**
     * Stamped into every checkpoint written by this repository.
     */
    private final String appVersion;
    private final Path workingDirectory;
    /**
     * Used only to look up a column type for a loaded checkpoint line that has none.
     */
    private final ConnectorFactory connectorFactory;

    @Inject
    public DbInputCheckpointRepository(ConnectorFactory connectorFactory, @Named("appVersion") String appVersion, Path checkpointDirectory) {
        // A ConcurrentHashMap lets several callers read and update the cache at once.
        this(connectorFactory, appVersion, checkpointDirectory, new ConcurrentHashMap<String, Checkpoint>());
    }

    @VisibleForTesting
    public DbInputCheckpointRepository(ConnectorFactory connectorFactory, String appVersion, Path checkpointDirectory, Map<String, Checkpoint> cache) {
        // Checks run in order (directory, readable, writable), and any failure throws before a
        // field is assigned.
        if (!Files.isDirectory(checkpointDirectory)) {
            throw new CheckpointFileTypeException(checkpointDirectory.toAbsolutePath());
        }

        if (!Files.isReadable(checkpointDirectory)) {
            throw new CheckpointFilePermissionException(checkpointDirectory).withDetails("no read permission");
        }

        if (!Files.isWritable(checkpointDirectory)) {
            throw new CheckpointFilePermissionException(checkpointDirectory).withDetails("no write permission");
        }


        this.connectorFactory = connectorFactory;

        this.workingDirectory = checkpointDirectory;
        this.appVersion = appVersion;

        // The cache is keyed by the raw input title, while files on disk use the sanitized name.
        this.cache = cache;
        logger.info("action=init_checkpoint_manager working_directory={}", this.workingDirectory.toString());
    }

    /**
     * Unknown JSON properties are ignored, so checkpoint lines with extra fields still parse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // save checkpoint to file and cache
    public Checkpoint save(InputConf inputConf, String value, Integer type) {
        String inputName = inputConf.getTitle();

        // Inputs that are not in advanced mode are rejected before any file is touched.
        if (!inputConf.isAdvancedMode()) {
            throw new IllegalArgumentException(String.format("Input %s is not in rising mode, no checkpoint can be saved", inputName));
        }
        // Rotation comes before the write, so the new value lands in a fresh file; e.g. with a
        // 1024-byte limit and a 2048-byte file, the file becomes the backup and the value is
        // appended to a new empty file.
        if (needBackup(inputConf)) {
            backup(inputName);
        }

        return saveCheckpoint(inputName, value, type);
    }

    private Checkpoint saveCheckpoint(String inputName, String value, Integer type) {
        try {
            // The cache is updated only after the write succeeds; on an IOException it keeps its
            // previous entry and the caller gets WriteCheckpointFailException.
            Checkpoint checkpoint = saveImpl(inputName, value, type);
            cache.put(inputName, checkpoint);
            return checkpoint;
        } catch (IOException e) {
            logger.error("action=unable_to_save_checkpoint", e);
            throw new WriteCheckpointFailException();
        }
    }

    // get checkpoint from cache/file
    public Checkpoint load(InputConf inputConf) {
        if (!inputConf.isAdvancedMode()) {
            throw new IllegalArgumentException(String.format("Input %s is not in rising mode, no checkpoint can be loaded", inputConf.getTitle()));
        }

        // This name is used only in the error log messages below.
        String checkpointFileName = getCheckpointFileName(inputConf.getTitle());

        // A cache hit skips both the file and the database, so a value saved or loaded earlier in
        // this process comes back without rereading.
        Checkpoint checkpoint = cache.get(inputConf.getTitle());
        if (checkpoint != null) {
            logger.info("action=load_checkpoint_from_cache checkpoint={}", checkpoint);
            return checkpoint;
        }

        try {
            // Whatever is loaded is cached, so the database lookup for a missing column type runs
            // at most once per title while the entry stays cached.
            checkpoint = loadImpl(inputConf);
            cache.put(inputConf.getTitle(), checkpoint);
            return checkpoint;
        } catch (IOException e) {
            logger.error("action=unable_to_load_checkpoint checkpointFile={}", checkpointFileName, e);
            logger.error("if this is caused by a corrupted checkpoint file,consider try to recover manually from log.");
            throw new ReadCheckpointFailException();
        } catch (NotFoundException e) {
            logger.error("action=unable_to_resolve_checkpoint_type checkpointFile={}", checkpointFileName, e);
            throw new InvalidConfigurationException();
        }
    }

    public List<String> delete(String name) {

        // Normalize taskname as it will be used to generate checkpoint file name
        // We use same normalization logic for both save and load operation
        final String taskName = getCheckpointFileName(name);
        // The cache entry is removed first, by raw title, even when no file is found below.
        cache.remove(name);

        // Only the primary file is checked, so when it is absent a lone backup file stays and an
        // empty list is returned.
        if (!checkpointFileExists(taskName)) {
            logger.warn("action=delete_checkpoint checkpoint not exist");
            return Collections.emptyList();
        }

        // Delete all checkpoint and its backup files
        FilenameFilter nameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches only direct children of the working directory named exactly as the
                // sanitized file or its backup.
                return (dir.getAbsolutePath().equals(getWorkingDirectory().toFile().getAbsolutePath())
                        && (name.equals(taskName)
                            || name.equals(ConfFileNameUtil.getBakFileNameFromOriginalFileName(taskName))));
            }
        };
        File[] files = getWorkingDirectory().toFile().listFiles(nameFilter);
        List<String> ret = new ArrayList();
        for (int i = 0; i < files.length; i++)
            if (files[i].isFile()) {
                if (files[i].delete()) {
                    logger.info("action=successfully_deleted_checkpoint_file {}", files[i].getAbsolutePath());
                } else {
                    logger.warn("action=failed_to_delete_checkpoint_file {}", files[i].getAbsolutePath());
                }
                // The path is recorded whether or not the delete succeeded, so the list names the
                // matched files, not only the deleted ones.
                ret.add(files[i].getAbsolutePath());
            }

        return ret;
    }

    private DefaultCheckpoint parseOutput(String jsonValue) throws IOException {
        return objectMapper.readValue(jsonValue, DefaultCheckpoint.class);
    }

    /**
     * Builds a checkpoint carrying this repository's app version and the current time.
     */
    private Checkpoint generateCheckpoint(String value, Integer type) {
        return new DefaultCheckpoint()
                .withCheckpointValue(value)
                .withAppVersion(appVersion)
                .withColumnType(type)
                .withTimestamp(dateTimeFormatter.print(new DateTime()));
    }

    private void dumpCheckpoint(Path path, Checkpoint checkpoint, boolean appendMode) throws IOException {
        // With appendMode true the file is created if absent and extended, so it keeps a history
        // with one JSON checkpoint per line.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(path.toFile(), appendMode)))) {
            String checkpointValue = objectMapper.writeValueAsString(checkpoint);
            logger.info("action=dump_checkpoint file={} value={}", path.toString(), checkpointValue);
            pw.write(checkpointValue + '\n');
            // PrintWriter does not throw on write errors, so checkError turns a failed write into
            // an IOException before the cache is touched.
            if (pw.checkError()) {
                throw new IOException(String.format("Unable to write checkpoint file %s", path.toString()));
            }
        }
    }

    /**
     * If the rename fails nothing else happens, and the following save appends to the oversized
     * file.
     */
    private void backup(String name) {
        // Move the current checkpoint file to its backup name and start a new empty one
        File oldFile = getCheckpointFilePath(getCheckpointFileName(name)).toFile();
        File newFile = getCheckpointBackupFilePath(getCheckpointFileName(name)).toFile();
        if (oldFile.renameTo(newFile)) {
            logger.info("action=backup_checkpoint checkpoint backed up.");
            try {
                logger.info("action=backup_checkpoint new checkpoint created.");
                // A failure here is only logged; the next append still creates the file, because
                // FileWriter creates a missing file.
                oldFile.createNewFile();
            } catch (IOException e) {
                logger.error("action=backup_checkpoint failed to create new checkpoint", e);
            }
        }
    }

    private Checkpoint saveImpl(String name, String newCheckpointValue, Integer newCheckpointColumnType) throws IOException {
        Checkpoint checkpoint = generateCheckpoint(newCheckpointValue, newCheckpointColumnType);

        // Normalize taskname as it will be used to generate checkpoint file name
        // We use same normalization logic for both save and load operation
        String taskName = getCheckpointFileName(name);

        // Always appends, so earlier checkpoints remain in the file and the newest is its last
        // line.
        dumpCheckpoint(getCheckpointFilePath(taskName), checkpoint, true);
        logger.info("action=save_checkpoint_success checkpoint={}", checkpoint);
        return checkpoint;
    }

    private Checkpoint loadImpl(InputConf conf) throws IOException, NotFoundException {
        // Normalize taskname as it will be used to generate checkpoint file name
        // We use same normalization logic for both save and load operation
        String taskName = getCheckpointFileName(conf.getTitle());
        File checkpointFile = getCheckpointFilePath(taskName).toFile();

        // An explicit check gives an error naming the absolute path rather than failing inside the
        // reader.
        if (!checkpointFile.exists()) {
            throw new FileNotFoundException(String.format("File %s does not exist", checkpointFile.getAbsolutePath()));
        }

        String line;
        // Reading backwards returns only the last line, which is the most recently appended
        // checkpoint, without scanning the whole file.
        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(checkpointFile, Charset.defaultCharset())) {
            line = reader.readLine();
        }
        logger.info("action=loading_checkpoint value={}", line);
        DefaultCheckpoint checkpoint = parseOutput(line);
        logger.debug("action=checkpoint_loaded checkpoint={}", checkpoint);

        // Lines written without a column type get one from the database's statement metadata, and
        // it is set on the parsed object before wrapping.
        if (checkpoint.getColumnType() == null) {
            int columnType = resolveCheckpointType(conf);
            logger.debug("action=retrieved_checkpoint_type type={}", columnType);
            checkpoint.setColumnType(columnType);

        }

        return new Version2CheckpointDecorator(checkpoint);
    }

    /**
     * Opens a connector for the input's connection, prepares the input query, and reads the type
     * of the column at the rising-column position; the connector is closed by try-with-resources.
     */
    private Integer resolveCheckpointType(InputConf conf) throws NotFoundException {
        String inputName = conf.getTitle();
        ConnectionConf connectionConf = conf.getConnection();
        try (JdbcConnector connector = connectorFactory.create(connectionConf)) {
            logger.info("action=try_to_get_checkpoint_type_from_db input={}", inputName);
            ResultSetMetaData metaData = connector.getPrepareStatementMetaData(conf.getQuery(), 0);
            ResultSetMetaDataUtil util = new ResultSetMetaDataUtil(metaData);
            return util.getCheckpointColumnType(conf.getRisingColumnPosition());
        } catch (Exception e) {
            logger.error("action=unable_to_resolve_checkpoint_type input={}", inputName, e);
        }
        throw new CheckpointTypeCheckException();
    }

    /**
     * check if a backup operation is necessary
     * @param conf inputconf
     * @return true if backup operation needed
     */
    private boolean needBackup(InputConf conf) {
        // File.length is 0 for a missing file, so a first save triggers no backup unless the limit
        // is negative; e.g. a 2048-byte file against a 1024-byte limit returns true.
        return getCheckpointFilePath(getCheckpointFileName(conf.getTitle())).toFile().length() > conf.getMaxSingleCheckpointFileSize();
    }

    /**
     * Returns checkpoint file name for given task name
     * @param taskName Task name
     * @return checkpoint file name
     */
    private String getCheckpointFileName(String taskName) {
        // Save, load, delete and backup all run names through this method, so they agree on the
        // same file.
        return ConfFileNameUtil.sanitize(taskName);
    }

    /**
     * Returns true if checkpoint file for given task name exists
     * @param taskName Checkpoint file name
     */
    public boolean checkpointFileExists(String taskName) {
        // The argument must already be a sanitized file name; it is resolved against the working
        // directory as given.
        return Files.exists(getCheckpointFilePath(taskName));
    }

    private Path getCheckpointFilePath(String taskName) {
        return Paths.get(workingDirectory.toString(), taskName);
    }

    private Path getCheckpointBackupFilePath(String taskName) {
        // The backup sits in the same directory under a name derived from the checkpoint file
        // name.
        return getCheckpointFilePath(ConfFileNameUtil.getBakFileNameFromOriginalFileName(taskName));
    }

    private Path getWorkingDirectory() {
        return workingDirectory;
    }
}
