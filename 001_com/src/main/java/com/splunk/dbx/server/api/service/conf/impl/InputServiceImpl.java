/*
 * Manages database inputs: it lists, reads, creates, updates and deletes input stanzas in the
 * input repository, and keeps two related records in step with each one. The first is a
 * modular-input stanza, which exists only while the input is enabled. The second is a checkpoint
 * held by the checkpoint manager. Create and update both resolve the named connection, check the
 * query for repeated column names, and save any advanced-mode checkpoint before writing the conf,
 * so the conf carries the checkpoint key; if the conf write then fails, that checkpoint is undone.
 * Update and delete are refused while the migrator reports the input as locked.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.HttpException;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;
import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.DbInputToModularInputMapper;
import com.splunk.dbx.server.api.mapper.InputMapper;
import com.splunk.dbx.server.api.model.DbxInput;
import com.splunk.dbx.server.api.service.conf.InputService;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointFileManager;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointManager;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.exception.InputColumnNameDuplicatedException;
import com.splunk.dbx.server.exception.ReadCheckpointFailException;
import com.splunk.dbx.server.exception.StanzaNameConflictException;
import com.splunk.dbx.server.migration.Migrator;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.TaskLoader;
import com.splunk.dbx.server.util.ConfFileNameUtil;
import com.splunk.dbx.server.util.ResultSetMetaDataUtil;
import com.splunk.dbx.utils.LogSanitizer;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.easybatch.core.job.JobReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputServiceImpl implements InputService {

    private static final Logger logger = LoggerFactory.getLogger(InputServiceImpl.class);
    private static final String DB_INPUT = "db_input";

    /**
     * Consulted by update and delete; a locked input raises EntityLockedException before any
     * repository is read or written.
     */
    @Inject
    Migrator<InputConf> inputConfMigrator;
    /**
     * The repositories are request-scoped, and input stanzas, their modular inputs, connections
     * and templates are each looked up by stanza name.
     */
    @RequestScoped
    @Inject
    private ConfigurationRepository<InputConf> inputRepo;
    @RequestScoped
    @Inject
    private ConfigurationRepository<InputModularInputConf> modularInputRepo;
    @RequestScoped
    @Inject
    private ConfigurationRepository<ConnectionConf> connectionRepo;
    @RequestScoped
    @Inject
    private ConfigurationRepository<InputTemplateConf> inputTemplateRepo;

    @Inject
    private InputMapper mapper;

    @Inject
    private TaskLoader<DbInputTask> taskLoader;
    /**
     * First store tried by loadCheckpoint; checkpointFileManager and then the conf's initial value
     * are used only when loading from this one throws.
     */
    @Inject
    private DbInputCheckpointManager checkpointManager;
    @Inject
    private DbInputCheckpointFileManager checkpointFileManager;

    @Inject
    private ConnectorFactory connectorFactory;

    @Inject
    private DbInputToModularInputMapper dbInputToModularInputMapper;

    @Override
    public List<DbxInput> list() {
        logger.debug("action=get_dbx_inputs");
        // Try.split separates stanzas that fail to resolve (left) from good ones (right); only the
        // right side is mapped, so broken stanzas are left out here and show up through
        // getConfErrors instead.
        return Try.split(inputRepo.all(ResolutionOptions.ALL))
                .getRight()
                .stream()
                .map(mapper::inputConfToDbxInput)
                .collect(Collectors.toList());
    }

    @Override
    public DbxInput get(String name) throws NotFoundException {
        InputConf inputConf = findInputConf(name);

        return mapper.inputConfToDbxInput(inputConf);
    }

    /**
     * Order is lock check, existence check, modular input (enabled inputs only), checkpoint, then
     * the input stanza itself; a failed modular-input delete is only logged, so the input is still
     * removed.
     */
    @Override
    public void delete(String name) throws EntityLockedException, NotFoundException {
        // The sanitized copy goes only into log lines; the raw name still drives the lookups and
        // the exceptions.
        String sanitizedName = LogSanitizer.sanitize(name);
        logger.debug("action=deleting_input input={}", sanitizedName);
        if (inputConfMigrator.isLocked(name)) {
            throw new EntityLockedException(name);
        }

        InputConf originalConf = inputRepo
                .get(name)
                .orElseThrow(() -> new NotFoundException(name, DB_INPUT));

        // Disabled inputs have no modular-input stanza, so nothing is deleted for them.
        if (!originalConf.isDisabled()) {
            logger.debug("action=deleting_input_modinput input={}", sanitizedName);
            try {
                modularInputRepo.delete(name);
            } catch (HttpException hex) {
                logger.error("Could note delete mod input {}, reason={}", sanitizedName, hex);
            }
        }
        logger.debug("action=deleted_input_modinput input={}", sanitizedName);

        inputRepo
                .get(name)
                .ifPresent(
                        (inputConf) -> {
                            // An input without a checkpoint key has no stored checkpoint, so the
                            // checkpoint delete is skipped.
                            if (inputConf.getCheckpointKey() != null) {
                                logger.debug("action=deleting_checkpoint input={}", sanitizedName);
                                checkpointManager.delete(inputConf);
                                logger.debug("action=deleted_checkpoint input={}", sanitizedName);
                            }
                        });

        inputRepo.delete(name);
    }

    @Override
    public DbxInput create(final DbxInput dbxInput) throws UnresolvedDependencyException {

        // Names are compared after ConfFileNameUtil.sanitize, so two different names that sanitize
        // to the same stanza name clash; any match throws StanzaNameConflictException before
        // anything is written.
        for (InputConf conf : Try.split(inputRepo.all()).getRight()) {
            if (ConfFileNameUtil.sanitize(conf.getName())
                    .equals(ConfFileNameUtil.sanitize(dbxInput.getName()))) {
                logger.warn(
                        "stanza name conflict after sanitize, existing: {}, new: {}",
                        conf.getName(),
                        dbxInput.getName());
                throw new StanzaNameConflictException("input");
            }
        }

        // An unknown connection becomes UnresolvedDependencyException with a detail message, the
        // one checked exception create declares.
        ConnectionConf connectionConf =
                connectionRepo
                        .get(dbxInput.getConnectionName(), ResolutionOptions.ALL)
                        .orElseThrow(
                                () -> {
                                    UnresolvedDependencyException e1 =
                                            new UnresolvedDependencyException(
                                                    dbxInput.getName(), dbxInput.getConnectionName());
                                    e1.setDetails("Input contains invalid connection");
                                    return e1;
                                });

        // With index time mode current, any timestamp column position sent by the caller is
        // dropped before mapping, so the stored conf holds none.
        if (dbxInput.getIndexTimeMode() == InputConf.IndexTimeMode.current) {
            dbxInput.setInputTimestampColumnPosition(null);
        }

        InputConf inputConf = mapper.dbxInputToInputConf(dbxInput);

        // The initial checkpoint goes onto the conf whenever one was sent, in any mode; only the
        // separate checkpoint save below requires advanced mode.
        if (dbxInput.getCheckpoint() != null) {
            inputConf.setInitCheckpoint(
                    dbxInput.getCheckpoint().getValue(), dbxInput.getCheckpoint().getColumnType());
        }
        inputConf.setConnection(connectionConf);
        // A template-based input must name an existing template; a missing one is wrapped in the
        // unchecked DbxRuntimeException because create does not declare NotFoundException.
        if (inputConf.isCreatedFromTemplate()) {
            InputTemplateConf inputTemplateConf =
                    inputTemplateRepo
                            .get(inputConf.getTemplateName())
                            .orElseThrow(
                                    () ->
                                            new DbxRuntimeException(
                                                    new NotFoundException(
                                                            inputConf.getTemplateName(),
                                                            "input_template")));
            inputConf.setInputTemplateConf(inputTemplateConf);
        }

        // ResultSetMetaDataUtil checks the query on this connection, given the checkpoint value or
        // null; a true result means repeated column names and aborts with
        // InputColumnNameDuplicatedException before anything is stored.
        if (ResultSetMetaDataUtil.isTableHavingSameNameColumns(
                connectorFactory,
                connectionConf,
                inputConf.getQuery(),
                dbxInput.getCheckpoint() != null ? dbxInput.getCheckpoint().getValue() : null)) {
            throw new InputColumnNameDuplicatedException();
        }

        // Only advanced-mode inputs keep a checkpoint; it is saved first, so the stored conf
        // carries its key.
        if (inputConf.isAdvancedMode() && dbxInput.getCheckpoint() != null) {
            updateCheckpoint(dbxInput.getCheckpoint(), inputConf);
        }

        try {
            inputRepo.create(inputConf);
        } catch (Exception e) {
            logger.error("action=save_input_failed unable to save input conf", e);

            // A non-null key means a checkpoint was stored for this conf, which would otherwise
            // outlive the failed save, so it is deleted before the error is rethrown unchecked.
            if (inputConf.getCheckpointKey() != null) {
                logger.info("action=save_input_failed removing checkpoint");
                checkpointManager.delete(inputConf);
            }

            throw new RuntimeException(e);
        }

        try {

            // The input is read back from the repository so the response reflects what was stored;
            // the modular input is created only for enabled inputs, and a missing stanza here
            // becomes an unchecked DbxRuntimeException.
            DbxInput input = get(inputConf.getName());
            // create mod input if needed
            if (!input.isDisabled()) {
                InputModularInputConf inputModularInputConf =
                        dbInputToModularInputMapper.inputConfToModularInputConf(inputConf);
                modularInputRepo.create(inputModularInputConf);
            }

            return input;
        } catch (NotFoundException e) {
            throw new DbxRuntimeException(
                    new NotFoundException(dbxInput.getName(), "input")
                            .withDetails("can not find created input"));
        }
    }

    /**
     * Update keeps the stored checkpoint key and template, re-resolves the connection and rechecks
     * columns only when the query or connection changed. It then saves any new checkpoint, writes
     * the conf (reverting the checkpoint on failure) and reconciles the modular input with the old
     * and new enabled state.
     */
    @Override
    public DbxInput update(String name, final DbxInput dbxInput)
            throws NotFoundException, EntityLockedException {
        String sanitizedName = LogSanitizer.sanitize(name);
        logger.debug("action=updating_input input={} dbxinput={}", sanitizedName, dbxInput);
        if (inputConfMigrator.isLocked(name)) {
            throw new EntityLockedException(name);
        }

        InputConf originalConf = findInputConf(name);

        InputConf updatedConf = mapper.dbxInputToInputConf(dbxInput);

        // The stored checkpoint key and, for template-based inputs, the stored template are copied
        // onto the mapped conf so the update does not drop them.
        updatedConf.setCheckpointKey(originalConf.getCheckpointKey());
        if (originalConf.isCreatedFromTemplate()) {
            updatedConf.setInputTemplateConf(originalConf.getInputTemplateConf());
        }
        // Unlike create, an unknown connection raises NotFoundException here.
        ConnectionConf connectionConf =
                connectionRepo
                        .get(dbxInput.getConnectionName(), ResolutionOptions.ALL)
                        .orElseThrow(
                                () -> new NotFoundException("Input contains invalid connection"));
        updatedConf.setConnection(connectionConf);

        validateDuplication(originalConf, updatedConf, connectionConf);

        // The previous checkpoint is loaded only when both the old and new conf are advanced mode,
        // a key exists and a new checkpoint was sent, which is the case where updateInput can
        // restore it. Example: if the original input was in basic mode and the update is advanced
        // with a checkpoint, this yields null while updatedCheckpoint is set, so a failed write
        // deletes the new checkpoint instead.
        Checkpoint originalCheckpoint =
                originalConf.isAdvancedMode()
                                && originalConf.getCheckpointKey() != null
                                && updatedConf.isAdvancedMode()
                                && dbxInput.getCheckpoint() != null
                        ? checkpointManager.load(originalConf)
                        : null;

        Checkpoint updatedCheckpoint = null;
        if (updatedConf.isAdvancedMode() && dbxInput.getCheckpoint() != null) {
            updatedCheckpoint = updateCheckpoint(dbxInput.getCheckpoint(), updatedConf);
        }

        updateInput(originalConf, updatedConf, originalCheckpoint, updatedCheckpoint);

        updateModularInput(name, originalConf, updatedConf);

        // The request object is returned unchanged; values set on updatedConf, such as the
        // checkpoint key, are not copied back to it.
        return dbxInput;
    }

    @Override
    public List<Exception> getConfErrors() {
        // Returns the failures from the same split that list() uses, that is, the stanzas list()
        // leaves out.
        return Try.split(inputRepo.all(ResolutionOptions.ALL)).getLeft();
    }

    /**
     * Name-based overload: the input is looked up first, so an unknown name throws
     * NotFoundException; the returned Checkpoint comes from the manager and carries its key.
     */
    @Override
    public Checkpoint saveCheckpoint(String inputName, Checkpoint checkpoint)
            throws NotFoundException {
        String sanitizedName = LogSanitizer.sanitize(inputName);
        logger.debug("action=saving_checkpoint input={} checkpoint={}", sanitizedName, checkpoint);
        InputConf input = findInputConf(inputName);

        return checkpointManager.save(
                input, checkpoint.getValue(), checkpoint.getColumnType());
    }

    /**
     * Overload for callers that already hold the conf; updateCheckpoint uses it during create and
     * update, before the conf is stored.
     */
    @Override
    public Checkpoint saveCheckpoint(InputConf input, Checkpoint checkpoint) {
        logger.debug("action=saving_checkpoint input={} checkpoint={}", input.getName(), checkpoint);
        return checkpointManager.save(
                input, checkpoint.getValue(), checkpoint.getColumnType());
    }

    /**
     * Fallback chain is checkpoint manager, then checkpoint file, then the initial value from the
     * conf, and ReadCheckpointFailException is thrown if the last two yield nothing. Only an
     * exception from the first store starts the chain; whatever it returns is passed back as is.
     */
    @Override
    public Checkpoint loadCheckpoint(String inputName) throws NotFoundException {
        String sanitizedName = LogSanitizer.sanitize(inputName);
        logger.debug("action=loading_checkpoint input={}", sanitizedName);
        InputConf input = findInputConf(inputName);

        try {
            return checkpointManager.load(input);
        } catch (Exception e) {
            logger.warn(
                    "unable to load the checkpoint from the KV Store, attempting"
                            + " to load from file or initialize from conf",
                    e);
            return checkpointFileManager
                    .load(input)
                    .orElseGet(
                            () ->
                                    checkpointManager
                                            .initializeFromConf(input)
                                            .orElseThrow(
                                                    () -> {
                                                        logger.error(
                                                                "action=unable_to_load_checkpoint"
                                                                        + " input={}",
                                                                input.getTitle());
                                                        return new ReadCheckpointFailException();
                                                    }));
        }
    }

    /**
     * The task is loaded by input name and its job runs on the calling thread, so the request
     * waits for the whole job and returns its easybatch JobReport.
     */
    @Override
    public JobReport runTask(String inputName) throws NotFoundException {
        final String sanitizedName = LogSanitizer.sanitize(inputName);
        logger.info("action=running_input_task input={}", sanitizedName);
        DbInputTask dbInputTask =
                taskLoader
                        .load(inputName)
                        .orElseThrow(() -> new NotFoundException(inputName, DB_INPUT));

        return dbInputTask.getJob().call();
    }

    /**
     * The column check is skipped when both query and connection name are unchanged
     * (Objects.equals treats two nulls as equal); otherwise the new query is checked using the
     * conf's initial checkpoint value.
     */
    private void validateDuplication(
            InputConf originalConf, InputConf updatedConf, ConnectionConf connectionConf) {
        if (!(Objects.equals(originalConf.getQuery(), updatedConf.getQuery())
                && Objects.equals(
                originalConf.getConnectionName(),
                updatedConf.getConnectionName()))) {
            if (ResultSetMetaDataUtil.isTableHavingSameNameColumns(
                    connectorFactory,
                    connectionConf,
                    updatedConf.getQuery(),
                    updatedConf.getInitCheckpoint() != null
                            ? updatedConf.getInitCheckpoint().getValue()
                            : null)) {
                throw new InputColumnNameDuplicatedException();
            }
        }
    }

    /**
     * On a failed write, a previous checkpoint is saved back under the original conf, or else a
     * freshly saved checkpoint is deleted; with no new checkpoint nothing is touched, and the
     * failure is rethrown unchecked.
     */
    private void updateInput(
            InputConf originalConf,
            InputConf updatedConf,
            Checkpoint originalCheckpoint,
            Checkpoint updatedCheckpoint) {
        try {
            inputRepo.update(updatedConf);
        } catch (Exception e) {
            logger.error("action=update_input_failed unable to save input", e);

            if (originalCheckpoint != null && updatedCheckpoint != null) {
                logger.info("action=update_input_failed reverting checkpoint");
                checkpointManager.save(
                        originalConf,
                        originalCheckpoint.getValue(),
                        originalCheckpoint.getColumnType());
            } else if (updatedCheckpoint != null) {
                logger.info("action=update_input_failed removing checkpoint");
                checkpointManager.delete(updatedConf);
            }

            throw new RuntimeException(e);
        }
    }

    /**
     * Reconciles the modular input with the enabled flag. Enabled to enabled updates it, disabled
     * to enabled creates it, and enabled to disabled deletes it, with an HttpException only
     * logged. Disabled to disabled does nothing.
     */
    private void updateModularInput(String name, InputConf originalConf, InputConf updatedConf) {
        if (!updatedConf.isDisabled()) {
            InputModularInputConf inputModularInputConf =
                    dbInputToModularInputMapper.inputConfToModularInputConf(updatedConf);
            if (!originalConf.isDisabled()) {
                logger.info("action=updating_input_modinput input={}", name);
                modularInputRepo.update(inputModularInputConf);
            } else {
                logger.info("action=creating_input_modinput input={}", name);
                modularInputRepo.create(inputModularInputConf);
            }
        } else {
            if (!originalConf.isDisabled()) {
                logger.info("action=deleting_input_modinput input={}", name);
                try {
                    modularInputRepo.delete(name);
                } catch (HttpException hex) {
                    logger.error("Could note delete mod input {}, reason={}", name, hex);
                }
            }
        }
        logger.info("action=updated_input_modinput input={}", name);
    }

    /**
     * The checkpoint is saved and the key it comes back with is set on the conf, so the conf
     * written afterwards points at it; any failure is rethrown unchecked.
     */
    private Checkpoint updateCheckpoint(final Checkpoint checkpoint, InputConf updatedConf) {
        try {
            Checkpoint updatedCheckpoint = saveCheckpoint(updatedConf, checkpoint);
            updatedConf.setCheckpointKey(updatedCheckpoint.getKey());
            return updatedCheckpoint;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up with ResolutionOptions.ALL, unlike the plain get used by delete.
     */
    private InputConf findInputConf(final String inputName) throws NotFoundException {
        return inputRepo
                .get(inputName, ResolutionOptions.ALL)
                .orElseThrow(() -> new NotFoundException(inputName, DB_INPUT));
    }
}
