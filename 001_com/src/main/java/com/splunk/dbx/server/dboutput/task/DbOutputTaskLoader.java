/*
 * Turns a named output configuration into a schedulable database output task. load looks the
 * stanza up with all resolution options and passes any result to loadOne, which skips outputs that
 * are disabled or not scheduled. Any exception from the lookup or from building the task is logged
 * as a warning and becomes an empty result, so callers only ever see a task or nothing.
 */
package com.splunk.dbx.server.dboutput.task;

import com.splunk.Service;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.ApplicationScoped;
import com.splunk.dbx.server.task.TaskLoader;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbOutputTaskLoader implements TaskLoader<DbOutputTask> {
    private static final Logger logger = LoggerFactory.getLogger(DbOutputTaskLoader.class);
    private final Service splunkService;
    private final ConfigurationRepository<OutputConf> dotConfRepository;
    private final ConnectorFactory connectorFactory;

    @Inject
    public DbOutputTaskLoader(Service splunkService,
            @ApplicationScoped ConfigurationRepository<OutputConf> dotConfRepository,
            ConnectorFactory connectorFactory) {
        this.splunkService = splunkService;
        this.dotConfRepository = dotConfRepository;
        this.connectorFactory = connectorFactory;
    }

    @Override
    public Optional<DbOutputTask> load(String name) {
        try {
            return dotConfRepository.get(name, ResolutionOptions.ALL).flatMap(this::loadOne);
        } catch (Exception e) {
            logger.warn("failed to read output {}", name, e);
            return Optional.empty();
        }
    }

    private Optional<DbOutputTask> loadOne(OutputConf outputConf) {
        try {
            // Either condition alone is enough to skip; the log line records both flags to show
            // which applied.
            if (outputConf.isDisabled() || !outputConf.isScheduled()) {
                logger.debug("action=skip_loading_output output={} disabled={} scheduled={}",
                        outputConf.getTitle(), outputConf.isDisabled(), outputConf.isScheduled());
                return Optional.empty();
            }
            // The connection configuration is taken from the output configuration itself.
            return Optional.of(new DbOutputTask(splunkService, connectorFactory, outputConf, outputConf.getConnection()));
        } catch (Exception e) {
            logger.warn("failed to load output {}", outputConf.getName(), e);
            return Optional.empty();
        }
    }
}
