/*
 * Creates a modular input at startup for each enabled DB input that lacks one. migrate builds the
 * work list by matching names between the two repositories. It then maps each DB input to a
 * modular input configuration and creates it. A creation rejected with an HTTP error is logged and
 * skipped, so the remaining inputs still go through. Existing modular inputs are only read here,
 * never changed or removed.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.HttpException;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.api.mapper.DbInputToModularInputMapper;
import com.splunk.dbx.utils.Try;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This migrator ensures that all non-disabled DB Inputs have corresponding Modular Input instance.
 */
public class InputToModularInputMigrator implements StartupMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(InputToModularInputMigrator.class);

    private final ConfigurationRepository<InputModularInputConf> dbInputModularInputRepository;
    private final ConfigurationRepository<InputConf> dbInputRepository;
    private final DbInputToModularInputMapper dbInputToModularInputMapper;

    public InputToModularInputMigrator(
            ConfigurationRepository<InputModularInputConf> dbInputModularInputRepository,
            ConfigurationRepository<InputConf> dbInputRepository,
            DbInputToModularInputMapper dbInputToModularInputMapper) {
        this.dbInputModularInputRepository = dbInputModularInputRepository;
        this.dbInputRepository = dbInputRepository;
        this.dbInputToModularInputMapper = dbInputToModularInputMapper;
    }

    @Override
    public void migrate() {

        LOG.info("Starting DB Input to Modular Input migration");
        List<InputConf> dbInputsToMigrate = findDbInputsToMigrate();
        LOG.info("DB Inputs requiring migration: {}", dbInputsToMigrate);
        // Inputs are handled one at a time. An exception other than HttpException, from the mapper
        // or from create, stops the loop for the rest.
        dbInputsToMigrate.forEach(this::migrateDbInputWithoutModularInputInstance);
    }

    private void migrateDbInputWithoutModularInputInstance(InputConf dbInput) {
        LOG.info("Migrating DB Input: {}", dbInput.getTitle());
        InputModularInputConf modularInputConf = dbInputToModularInputMapper.inputConfToModularInputConf(dbInput);
        boolean createdModularInput = saveDbInputModularInput(modularInputConf);
        LOG.info("DB Input Modular Input creation status: {}", createdModularInput);
    }

    /**
     * Returns whether create succeeded; only HttpException is caught, and it gives false.
     */
    private boolean saveDbInputModularInput(InputModularInputConf modularInputConf) {
        try {
            LOG.info("Saving DB Input Modular Input: {}", modularInputConf);
            dbInputModularInputRepository.create(modularInputConf);
            return true;
        } catch (HttpException e) {
            LOG.warn("Unable to migrate", e);
            return false;
        }
    }

    // Enabled DB Inputs whose name has no existing Modular Input
    private List<InputConf> findDbInputsToMigrate() {
        List<InputConf> existingDbInputs = loadExistingDbInputs();
        LOG.info("Found {} existing DB Inputs", existingDbInputs.size());
        // Names are gathered into a set, so matching is by exact name and each DB input needs one
        // lookup.
        Set<String> existingModularInputs = loadExistingModularInputs()
                .stream()
                .map(DotConfBase::getName)
                .collect(Collectors.toSet());
        LOG.info("Found {} existing DB Input Modular Inputs", existingModularInputs.size());
        return existingDbInputs
                .stream()
                .filter(dbInput -> !dbInput.isDisabled())
                .filter(dbInput -> !existingModularInputs.contains(dbInput.getName()))
                .collect(Collectors.toList());
    }

    private List<InputModularInputConf> loadExistingModularInputs() {
        // Copies the right side of Try.split over all stored modular inputs into a new list.
        return new ArrayList<>(Try.split(dbInputModularInputRepository.all()).getRight());
    }

    private List<InputConf> loadExistingDbInputs() {
        return new ArrayList<>(Try.split(dbInputRepository.all()).getRight());
    }
}
