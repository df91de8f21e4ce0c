/*
 * Loads a DB input's checkpoint from a per-input file in a checkpoint directory, reading only the
 * file's last line as JSON. The constructor checks the directory once. load builds the file path
 * from the sanitized input title and parses the last line into a DefaultCheckpoint. When that
 * record has no column type, load opens a JDBC connection through the connector factory to read
 * the type from the query's metadata. The result is wrapped in Version2CheckpointDecorator; a
 * missing, empty or unparseable file gives an empty Optional.
 */
package com.splunk.dbx.server.dbinput.task;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.exception.CheckpointFilePermissionException;
import com.splunk.dbx.server.exception.CheckpointFileTypeException;
import com.splunk.dbx.server.exception.CheckpointTypeCheckException;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;
import com.splunk.dbx.server.task.Version2CheckpointDecorator;
import com.splunk.dbx.server.util.ConfFileNameUtil;
import com.splunk.dbx.server.util.ResultSetMetaDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInputCheckpointFileManager {
    private static final Logger logger = LoggerFactory.getLogger(DbInputCheckpointFileManager.class);
    /**
     * One static mapper is shared by every instance. Unknown JSON properties in a checkpoint line
     * are ignored, and a single-element array is not accepted where a scalar is expected.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    private final Path workingDirectory;

    private final ConnectorFactory connectorFactory;

    @Inject
    public DbInputCheckpointFileManager(ConnectorFactory connectorFactory,
            Path checkpointDirectory) {
        // The checks run only when the path already exists; a missing directory is accepted and is
        // not created here. An existing path must be a directory, then readable, then writable, so
        // a non-directory fails with CheckpointFileTypeException before any permission check.
        if (Files.exists(checkpointDirectory)) {
            if (!Files.isDirectory(checkpointDirectory)) {
                throw new CheckpointFileTypeException(checkpointDirectory.toAbsolutePath());
            }

            if(!Files.isReadable(checkpointDirectory)) {
                throw new CheckpointFilePermissionException(checkpointDirectory).withDetails("no read permission");
            }

            if(!Files.isWritable(checkpointDirectory)) {
                throw new CheckpointFilePermissionException(checkpointDirectory).withDetails("no write permission");
            }

        }
        this.workingDirectory = checkpointDirectory;
        this.connectorFactory = connectorFactory;
        logger.info("action=init_checkpoint_file_manager working_directory={}", workingDirectory);
    }

    public Optional<Checkpoint> load(InputConf inputConf) {
        String taskName = getCheckpointFileName(inputConf.getTitle());
        File checkpointFile = getCheckpointFilePath(taskName).toFile();

        if (checkpointFile.exists()) {
            // ReversedLinesFileReader starts at the end of the file, so the first readLine returns
            // the last line, which is taken as the newest record; earlier lines are never read.
            try (ReversedLinesFileReader reader = new
                    ReversedLinesFileReader(checkpointFile, Charset.defaultCharset())) {
                String line = reader.readLine();
                // A null line means the file has no content; throwing IOException sends it to the
                // same catch as a parse failure.
                if (line == null) {
                    throw new IOException("checkpoint file is empty");
                }
                logger.info("action=loading_checkpoint value={}", line);
                DefaultCheckpoint checkpoint = parseOutput(line);
                logger.debug("action=checkpoint_loaded checkpoint={}", checkpoint);
                // The database is queried only for a record without a column type; a null result
                // leaves the type unset instead of failing.
                if (checkpoint.getColumnType() == null) {
                    Integer columnType = resolveCheckpointType(inputConf);
                    logger.debug("action=retrieved_checkpoint_type type={}", columnType);
                    if (columnType != null) {
                        checkpoint.setColumnType(columnType);
                    }
                }
                return Optional.of(new Version2CheckpointDecorator(checkpoint));
            } catch (IOException e) {
                logger.error("action=unable_to_load_checkpoint checkpointFile={}", taskName, e);
                logger.error("if this is caused by a corrupted checkpoint file, consider try to recover manually from log.");
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }

    }

    /**
     * Prepares the input's query and reads its result-set metadata, then picks the rising column
     * by position and name. The connector is closed by try-with-resources. Any exception,
     * including a connection failure, is logged and rethrown as CheckpointTypeCheckException
     * without its cause.
     */
    private Integer resolveCheckpointType(InputConf conf) {
        String inputName = conf.getTitle();
        ConnectionConf connectionConf = conf.getConnection();
        try (JdbcConnector connector = connectorFactory.create(connectionConf)) {
            logger.info("action=try_to_get_checkpoint_type_from_db input={}", inputName);
            ResultSetMetaData metaData = connector.getPrepareStatementMetaData(conf.getQuery(), 0);
            ResultSetMetaDataUtil util = new ResultSetMetaDataUtil(metaData);
            return util.getCheckpointColumnType(conf.getRisingColumnPosition(), conf.getRisingColumnName());
        } catch (Exception e) {
            logger.error("action=unable_to_resolve_checkpoint_type input={}", inputName, e);
            throw new CheckpointTypeCheckException();
        }
    }

    private DefaultCheckpoint parseOutput(String jsonValue) throws IOException {
        return objectMapper.readValue(jsonValue, DefaultCheckpoint.class);
    }

    private String getCheckpointFileName(String taskName) {
        return ConfFileNameUtil.sanitize(taskName);
    }

    /**
     * Joins the working directory and the already sanitized name; for example, /data/ckpt and abc
     * give /data/ckpt/abc.
     */
    private Path getCheckpointFilePath(String taskName) {
        return Paths.get(workingDirectory.toString(), taskName);
    }


}
