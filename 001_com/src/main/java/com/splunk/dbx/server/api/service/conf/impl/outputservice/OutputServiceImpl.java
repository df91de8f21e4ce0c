/*
 * Manages database output stanzas and keeps a companion modular-input stanza in step with them. An
 * output that is enabled and scheduled gets a modular input, and create, update and delete add,
 * update or remove that input as the scheduled state changes. Deleting an output, or disabling it
 * through an update, is refused while an alert action of a saved search names the output; such
 * searches are found through the saved/searches endpoint of the injected Service. runTask loads
 * the output's task and runs its job.
 */
package com.splunk.dbx.server.api.service.conf.impl.outputservice;

import com.google.common.annotations.VisibleForTesting;
import com.splunk.Args;
import com.splunk.Entity;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.DbOutputToModularInputMapper;
import com.splunk.dbx.server.api.mapper.OutputMapper;
import com.splunk.dbx.server.api.model.DbxOutput;
import com.splunk.dbx.server.api.service.conf.OutputService;
import com.splunk.dbx.server.dboutput.task.DbOutputTask;
import com.splunk.dbx.server.exception.ConfInUseException;
import com.splunk.dbx.server.exception.StanzaNameConflictException;
import com.splunk.dbx.server.task.TaskLoader;
import com.splunk.dbx.server.util.ConfFileNameUtil;
import com.splunk.dbx.utils.Try;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.Validate;
import org.easybatch.core.job.JobReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputServiceImpl implements OutputService {
    private static final Logger logger = LoggerFactory.getLogger(OutputServiceImpl.class);
    /**
     * Type label passed to NotFoundException when an output is missing.
     */
    public static final String DB_OUTPUT = "db_output";

    @RequestScoped
    @Inject
    private ConfigurationRepository<OutputConf> outputRepo;

    @RequestScoped
    @Inject
    private ConfigurationRepository<OutputModularInputConf> modularInputRepo;

    @RequestScoped
    @Inject
    private ConfigurationRepository<ConnectionConf> connectionRepo;

    @Inject
    private OutputMapper mapper;

    @Inject
    private DbOutputToModularInputMapper dbOutputToModularInputMapper;

    @Inject
    private TaskLoader<DbOutputTask> taskLoader;

    @RequestScoped
    @Inject
    private Service service;

    @Override
    public List<DbxOutput> list() {
        logger.debug("action=get_dbx_outputs");
        return Try.split(outputRepo.all()).getRight().stream()
                .map(mapper::outputConfToDbxOutput)
                .collect(Collectors.toList());
    }

    @Override
    public DbxOutput get(String name) throws NotFoundException {
        return mapper.outputConfToDbxOutput(outputRepo.get(name)
                .orElseThrow(() -> new NotFoundException(name)));
    }

    @Override
    public DbxOutput create(DbxOutput dbxOutput) throws UnresolvedDependencyException {
        // Conflicts are judged on sanitized names, so names that are equal only after
        // ConfFileNameUtil.sanitize are rejected. The check runs before the connection check and
        // before any write.
        for (OutputConf conf : Try.split(outputRepo.all()).getRight()) {
            if (ConfFileNameUtil.sanitize(conf.getName())
                    .equals(ConfFileNameUtil.sanitize(dbxOutput.getName()))) {
                logger.warn("stanza name conflict after sanitize, existing: {}, new: {}",
                        conf.getName(), dbxOutput.getName());
                throw new StanzaNameConflictException("output");
            }
        }
        validateConnection(dbxOutput);

        // The same newConf feeds both the output write and the modular-input mapping.
        OutputConf newConf = mapper.dbxOutputToOutputConf(dbxOutput);
        DbxOutput ret = mapper.outputConfToDbxOutput(outputRepo.create(newConf));

        // A modular input is created only when the output is enabled and scheduled; for example,
        // disabled=true with scheduled=true creates none. The output is written first, so if
        // creating the input fails, the output remains.
        boolean requestScheduling = !dbxOutput.isDisabled() && dbxOutput.isScheduled();
        if (requestScheduling) {
            OutputModularInputConf outputModularInputConf =
                    dbOutputToModularInputMapper.outputConfToModularInputConf(newConf);
            modularInputRepo.create(outputModularInputConf);
        }

        return ret;
    }

    @Override
    public void delete(String name) throws NotFoundException {
        Validate.notNull(name, "Name must not be null");
        // The alert check comes before the existence check, so a name used by an alert fails with
        // ConfInUseException even when no such output stanza exists.
        boolean isUsedByAlert = isUsedByAlert(name);

        if (isUsedByAlert) {
            throw new ConfInUseException(name);
        }

        // The stored conf is read before deletion so that its disabled and scheduled flags can
        // decide whether a modular input must also be removed.
        OutputConf originalConf = outputRepo.get(name)
                .orElseThrow(() -> new NotFoundException(name, DB_OUTPUT));

        outputRepo.delete(name);

        if (!originalConf.isDisabled() && originalConf.isScheduled()) {
            // A failure to delete the modular input is logged and swallowed, so the output
            // deletion still stands.
            try {
                modularInputRepo.delete(name);
            } catch (HttpException hex) {
                logger.error("Could note delete mod input {}, reason={}", name, hex);
            }
        }
    }

    @Override
    public DbxOutput update(String name, DbxOutput dbxOutput) throws NotFoundException {
        Validate.notNull(name, "Name must not be null");
        Validate.notNull(dbxOutput, "Output must not be null");

        // The name in the body must equal the name argument, otherwise Validate throws
        // IllegalArgumentException.
        Validate.isTrue(name.equals(dbxOutput.getName()), "Output name must match %s", name);

        boolean isUsedByAlert = isUsedByAlert(name);
        // Looked up by the name argument, the same name the alert check above uses.
        OutputConf originalConf = outputRepo.get(name)
                .orElseThrow(() -> new NotFoundException(name, DB_OUTPUT));

        // For an output used by an alert, only the change from enabled to disabled is blocked;
        // other edits, including changes to the schedule, go through.
        if (isUsedByAlert && !originalConf.isDisabled() && dbxOutput.isDisabled()) {
            throw new ConfInUseException(name);
        }

        OutputConf conf = mapper.dbxOutputToOutputConf(dbxOutput);
        outputRepo.update(conf);

        // These two flags choose the modular-input action. Requested and originally scheduled
        // updates the input, requested only creates it, originally only deletes it, and neither
        // does nothing.
        boolean originallyScheduled = !originalConf.isDisabled() && originalConf.isScheduled();
        boolean requestScheduling = !dbxOutput.isDisabled() && dbxOutput.isScheduled();

        OutputModularInputConf outputModularInputConf = dbOutputToModularInputMapper
                .outputConfToModularInputConf(conf);

        if (requestScheduling) {
            if (originallyScheduled) {
                logger.info("action=updating_dbx_modinput_db_output output={}", name);
                modularInputRepo.update(outputModularInputConf);
            } else {
                logger.info("action=creating_dbx_modinput_db_output output={}", name);
                modularInputRepo.create(outputModularInputConf);
            }
        } else if (originallyScheduled){
            logger.info("action=deleting_dbx_modinput_db_output output={}", name);
            try {
                // Deletion uses the title mapped from the new conf, and an HTTP failure is only
                // logged.
                modularInputRepo.delete(outputModularInputConf.getTitle());
            } catch (HttpException hex) {
                logger.error("Could note delete mod input {}, reason={}", outputModularInputConf.getTitle(), hex);
            }
        }

        logger.info("action=updated_dbx_modinput_db_output output={}", name);

        // Returns the request body as given, not a value read back from the repository.
        return dbxOutput;
    }

    private boolean isUsedByAlert(String name) {
        // An output counts as used if any saved search matches either the output_name or the
        // mi_output_name parameter of the alert_output action. The second query runs only when the
        // first finds nothing.
        return !getSavedSearches(
                String.format(
                        "%s=%s", "action.alert_output.param.output_name", name
                )
        ).isEmpty() ||
                !getSavedSearches(
                        String.format(
                                "%s=%s", "action.alert_output.param.mi_output_name", name
                        )
                ).isEmpty();
    }

    @VisibleForTesting
    Collection<Entity> getSavedSearches(String searchConditions) {
        // The -/- namespace queries saved searches across all owners and apps. The condition is
        // sent as the search argument, for example action.alert_output.param.output_name=myout.
        final String savedSearchPath = "/servicesNS/-/-/saved/searches";
        return new EntityBuilder(service)
                .withBaseUrl(savedSearchPath)
                .withPath(savedSearchPath)
                .buildCollection(savedSearchPath,
                        Args.create("search", searchConditions)
                ).values();
    }

    @Override
    public List<Exception> getConfErrors() {
        return Try.split(outputRepo.all(ResolutionOptions.ALL)).getLeft();
    }

    @Override
    public JobReport runTask(String outputName) throws NotFoundException {
        logger.info("action=running_output_task output={}", outputName);
        // The job is called on the calling thread, so this method returns its JobReport only after
        // the output run finishes.
        DbOutputTask dbOutputTask = taskLoader.load(outputName)
                .orElseThrow(() -> new NotFoundException(outputName, DB_OUTPUT));
        return dbOutputTask.getJob().call();
    }

    private void validateConnection(DbxOutput dbxOutput) throws UnresolvedDependencyException {
        // Only the existence of the named connection is checked; a missing connection fails
        // creation before anything is written.
        if (!connectionRepo.get(dbxOutput.getConnectionName()).isPresent()) {
            UnresolvedDependencyException e = new UnresolvedDependencyException(dbxOutput.getName(),
                    dbxOutput.getConnectionName());
            e.withDetails("Output contains invalid connection");
            throw e;
        }
    }
}
