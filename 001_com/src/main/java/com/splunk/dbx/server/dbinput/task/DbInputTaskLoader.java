/*
 * Resolves a named input configuration from the application-scoped repository and turns it into a
 * runnable DbInputTask, handing the task the injected connector factory, HEC service, checkpoint
 * manager and migrator. load reads the configuration, drops disabled inputs, and passes the rest
 * to loadOne for construction. Both stages catch any exception, log a warning and return an empty
 * Optional, so callers see the same "no task" result for missing, disabled, unreadable or
 * unbuildable inputs.
 */
package com.splunk.dbx.server.dbinput.task;

import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.ApplicationScoped;
import com.splunk.dbx.server.dbinput.recordwriter.HttpEventCollectorService;
import com.splunk.dbx.server.migration.Migrator;
import com.splunk.dbx.server.task.TaskLoader;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbInputTaskLoader implements TaskLoader<DbInputTask> {
    @Inject
    private HttpEventCollectorService hecService;
    @Inject @ApplicationScoped
    private ConfigurationRepository<InputConf> repository;
    @Inject
    private DbInputCheckpointManager dbInputCheckpointManager;
    @Inject
    private Migrator<InputConf> inputConfMigrator;
    @Inject
    private ConnectorFactory connectorFactory;

    @Override
    public Optional<DbInputTask> load(String name) {
        try {
            // The filter runs before flatMap, so a disabled input never reaches the DbInputTask
            // constructor.
            return repository.get(name, ResolutionOptions.ALL).filter(input -> !input.isDisabled())
                .flatMap(this::loadOne);
        } catch (Exception ex) {
            log.warn("failed to read input {}", name, ex);
            return Optional.empty();
        }
    }

    private Optional<DbInputTask> loadOne(InputConf inputConf) {
        try {
            // The connection is passed separately from the configuration it came from. A
            // constructor failure is caught here, so one bad input never escapes load.
            return Optional.of(
                new DbInputTask(connectorFactory, hecService, inputConf, inputConf.getConnection(), dbInputCheckpointManager, inputConfMigrator));
        } catch (Exception ex) {
            log.warn("failed to load input {}", inputConf.getName(), ex);
            return Optional.empty();
        }
    }
}
