/*
 * Rewrites the interval field of every configuration of type T into the modular inputs cron form
 * when it is not already valid in that form. The getter and setter passed in choose which field is
 * read and written, so one class serves any configuration type. ModularInputsCronMapper does the
 * conversion, and a repository update stores the result. Each configuration is handled on its own,
 * and a failure is logged and skipped.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.validation.validator.ModularInputsCronMapper;
import com.splunk.dbx.server.validation.validator.ModularInputsIntervalValidator;
import com.splunk.dbx.utils.Try;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IntervalFromUnixToModularInputsCronMigrator<T extends DotConfBase> implements StartupMigrator {

    private final ConfigurationRepository<T> repository;
    /**
     * Reads the interval string to check; setInterval writes the converted value back to the field
     * this reads.
     */
    private final Function<T, String> getInterval;
    private final BiConsumer<T, String> setInterval;
    private final ModularInputsIntervalValidator modularInputsIntervalValidator;

    public IntervalFromUnixToModularInputsCronMigrator(
            ConfigurationRepository<T> repository,
            Function<T, String> getInterval,
            BiConsumer<T, String> setInterval,
            ModularInputsIntervalValidator modularInputsIntervalValidator) {
        this.repository = repository;
        this.getInterval = getInterval;
        this.setInterval = setInterval;
        this.modularInputsIntervalValidator = modularInputsIntervalValidator;
    }

    @Override
    public void migrate() {
        log.info("feature=interval-migration action=migrate status=started");
        List<T> confs = getConfs();
        confs.forEach(conf -> {
            try {
                migrate(conf);
            } catch (Exception e) {
                log.info("feature=interval-migration action=migrate name={} status=failed", conf.getName(), e);
            }
        });
        log.info("feature=interval-migration action=migrate status=finished");
    }

    private void migrate(T conf) {
        String interval = getInterval.apply(conf);
        // A configuration whose interval already passes the validator is neither changed nor
        // saved.
        boolean isModularInputCronInterval = modularInputsIntervalValidator.isValid(interval);
        if(!isModularInputCronInterval) {
            log.info("feature=interval-migration action=migrate name={} message=Interval {} is not a Modular Inputs cron expression",
                    conf.getName(), interval);
            // Any exception from the mapper is caught in the loop in migrate(), and that
            // configuration stays unsaved.
            String modularInputsCronInterval = ModularInputsCronMapper.map(interval);
            log.info("feature=interval-migration action=migrate name={} message=Interval {} was converted to Modular Inputs cron expression {}",
                    conf.getName(), interval, modularInputsCronInterval);
            setInterval.accept(conf, modularInputsCronInterval);
            // The save comes after the setter, so the repository receives the converted interval.
            saveConf(conf);
        }
    }

    private void saveConf(T conf) {
        repository.update(conf);
    }

    private List<T> getConfs() {
        return new ArrayList<>(Try.split(repository.all(ResolutionOptions.NONE)).getRight());
    }
}
