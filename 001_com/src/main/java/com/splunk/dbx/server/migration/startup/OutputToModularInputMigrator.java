/*
 * Creates a modular-input configuration for each legacy DB output that still needs one. migrate()
 * loads all legacy outputs and all existing output modular inputs. It keeps outputs that are
 * enabled and whose name matches no existing modular input, then maps each one and saves it
 * through the modular-input repository. A save that fails with an HTTP error is logged and
 * skipped, so the remaining outputs are still tried.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.HttpException;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.api.mapper.DbOutputToModularInputMapper;
import com.splunk.dbx.utils.Try;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates DB outputs from legacy configuration to modular inputs.
 */
public class OutputToModularInputMigrator implements StartupMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(OutputToModularInputMigrator.class);

    /**
     * Target repository: it is read to find names already migrated, and each new modular input is
     * written to it.
     */
    private final ConfigurationRepository<OutputModularInputConf> dbOutputConfConfigurationRepository;
    private final ConfigurationRepository<OutputConf> dbOutputRepository;
    private final DbOutputToModularInputMapper dbOutputToModularInputMapper;

    public OutputToModularInputMigrator(ConfigurationRepository<OutputModularInputConf> dbOutputConfConfigurationRepository,
                                        ConfigurationRepository<OutputConf> dbOutputRepository,
                                        DbOutputToModularInputMapper dbOutputToModularInputMapper) {
        this.dbOutputConfConfigurationRepository = dbOutputConfConfigurationRepository;
        this.dbOutputRepository = dbOutputRepository;
        this.dbOutputToModularInputMapper = dbOutputToModularInputMapper;
    }

    @Override
    public void migrate() {
        LOG.info("Starting DB Output to Modular Input migration");

        List<OutputConf> dbOutputsToMigrate = findDbOutputsToMigrate();
        LOG.info("DB Outputs requiring migration: {}", dbOutputsToMigrate);

        // Outputs are processed one at a time; only HttpException is caught per output, so any
        // other exception stops the remaining ones.
        dbOutputsToMigrate.forEach(this::migrateDbOutputWithoutModularInputInstance);
    }

    private void migrateDbOutputWithoutModularInputInstance(OutputConf dbOutput) {
        LOG.info("Migrating DB Output: {}", dbOutput.getTitle());

        OutputModularInputConf modularInputConf = dbOutputToModularInputMapper.outputConfToModularInputConf(dbOutput);
        // The status is only logged; a failed save is neither retried nor reported to the caller.
        boolean createdModularInput = saveDbOutputModularInput(modularInputConf);

        LOG.info("DB Output Modular Input creation status: {}", createdModularInput);
    }

    private boolean saveDbOutputModularInput(OutputModularInputConf modularInputConf) {
        try {
            LOG.info("Saving DB Output Modular Input: {}", modularInputConf);
            dbOutputConfConfigurationRepository.create(modularInputConf);
            return true;
        } catch (HttpException e) {
            LOG.warn("Unable to migrate", e);
            return false;
        }
    }

    private List<OutputConf> findDbOutputsToMigrate() {
        List<OutputConf> existingDbOutputs = loadExistingDbOutputs();
        LOG.info("Found {} existing DB Outputs", existingDbOutputs.size());

        // Names go into a set so that each output's check is a single lookup.
        Set<String> existingModularInputs = loadExistingModularInputs().stream()
                .map(DotConfBase::getName)
                .collect(Collectors.toSet());
        LOG.info("Found {} existing DB Output Modular Inputs", existingModularInputs.size());

        // Example: outputs A (enabled), B (disabled) and C (enabled), with an existing modular
        // input named C, yield only A.
        return existingDbOutputs.stream()
                .filter(dbOutput -> !dbOutput.isDisabled())
                .filter(dbOutput -> !existingModularInputs.contains(dbOutput.getName()))
                .collect(Collectors.toList());
    }

    private List<OutputModularInputConf> loadExistingModularInputs() {
        // Only the right side of the Try.split result is kept, copied into a new list that belongs
        // to the caller.
        return new ArrayList<>(Try.split(dbOutputConfConfigurationRepository.all()).getRight());
    }

    private List<OutputConf> loadExistingDbOutputs() {
        return new ArrayList<>(Try.split(dbOutputRepository.all()).getRight());
    }
}
