/*
 * Keeps connector pools in line with configuration changes and runs a periodic clean-up. Once
 * start registers it on the Guava event bus, the subscriber methods react to connection and
 * identity events by asking the connector factory to drop pools for the affected connection names.
 * Identity events are turned into connection names by scanning the connection repository. start
 * also schedules the factory's cleanUp at a fixed rate, wrapped in a trace-id decorator, and stop
 * cancels that task, so start must come first.
 */
package com.splunk.dbx.server.api.service.database;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.logging.TraceIdTaskDecorator;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.api.service.event.DeleteConnectionEvent;
import com.splunk.dbx.server.api.service.event.UpdateConnectionEvent;
import com.splunk.dbx.server.api.service.event.UpdatedIdentityEvent;
import com.splunk.dbx.server.api.service.event.UpdatedIdentityPasswordEvent;
import com.splunk.dbx.utils.Try;

import io.dropwizard.lifecycle.Managed;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionCleaner implements Managed {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionCleaner.class);

    private final EventBus eventBus;

    private final ScheduledExecutorService executorService;

    private final ConnectorFactory connectorFactory;

    private final Duration cleanUpInterval;

    private final ConfigurationRepository<ConnectionConf> connectionRepository;

    /**
     * Handle of the periodic clean-up; it stays null until start runs, which is how stop detects
     * that start was never called.
     */
    private ScheduledFuture<?> scheduledFuture;

    @Inject
    public ConnectionCleaner(EventBus eventBus,
                             @Named("singleThreadExecutor") ScheduledExecutorService executorService,
                             ConnectorFactory connectorFactory,
                             @Named("dataSourcesCleanUpInterval") Duration cleanUpInterval,
                             @Named("connectionConfigurationRepository") ConfigurationRepository<ConnectionConf> connectionRepository) {
        this.eventBus = eventBus;
        this.executorService = executorService;
        this.connectorFactory = connectorFactory;
        this.cleanUpInterval = cleanUpInterval;
        this.connectionRepository = connectionRepository;
    }

    /**
     * An update removes pools only when the connection is now disabled; an update to an enabled
     * connection leaves its existing pools in place.
     */
    @Subscribe
    public void onConnectionUpdated(UpdateConnectionEvent event) {
        ConnectionConf connectionConf = event.getConnectionConf();
        logger.debug("action=connection_updated connection={}", connectionConf);
        boolean disabled = connectionConf.isDisabled();
        if (disabled) {
            logger.info("action=remove_connection reason=connection_updated connection_name={}", connectionConf.getName());
            connectorFactory.removeConnectionPools(connectionConf.getName());
        }
    }

    /**
     * Deletion always drops the pools for the connection's name, whatever its disabled flag.
     */
    @Subscribe
    public void onConnectionDeleted(DeleteConnectionEvent event) {
        ConnectionConf connectionConf = event.getConnectionConf();
        logger.debug("action=remove_connection reason=connection_updated connection_name={}", connectionConf.getName());
        connectorFactory.removeConnectionPools(connectionConf.getName());
    }

    /**
     * Both identity events funnel into the private overload, so a plain update and a password
     * change are handled the same way.
     */
    @Subscribe
    public void onIdentityUpdated(UpdatedIdentityEvent event) {
        onIdentityUpdated(event.getIdentityConf());
    }

    @Subscribe
    public void onIdentityPasswordUpdated(UpdatedIdentityPasswordEvent event) {
        onIdentityUpdated(event.getIdentityConf());
    }

    @Override
    public void start() {
        logger.info("action=register_to_event_bus");
        eventBus.register(this);

        logger.info("action=start_datasource_clean_up_task");
        // Registration happens before scheduling. The first clean-up runs immediately (delay 0)
        // and then every cleanUpInterval in milliseconds, e.g. a 5-minute interval gives a 300000
        // ms period. With scheduleAtFixedRate a run that overruns the period delays the next one
        // rather than overlapping it.
        scheduledFuture = executorService.scheduleAtFixedRate(new TraceIdTaskDecorator(connectorFactory::cleanUp),
                0L,
                cleanUpInterval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        logger.info("action=stop_datasource_clean_up_task");
        if (scheduledFuture != null) {
            // cancel(true) interrupts a clean-up that is in progress; the event bus subscription
            // made in start is left as it is.
            scheduledFuture.cancel(true);
        } else {
            logger.warn("There is no background task scheduled. Did you call start() before calling stop()?");
        }
    }

    /**
     * Disabled identities are ignored. Otherwise pools are removed for every enabled connection
     * whose identity name matches, e.g. identity ro used by enabled a and disabled b removes pools
     * for [a] only; no match yields an empty array.
     */
    private void onIdentityUpdated(IdentityConf identityConf) {
        if (!identityConf.isDisabled()) {
            String[] activeConnections = getActiveConnections(identityConf.getName());
            String connectionsNames = Arrays.toString(activeConnections);
            logger.debug("action=remove_connection reason=identity_updated connection_names={}", connectionsNames);
            connectorFactory.removeConnectionPools(activeConnections);
        }
    }

    // Names of the enabled connections that use the given identity
    private String[] getActiveConnections(String identityName) {
        return Try.split(connectionRepository.all()).getRight()
                .stream()
                .filter(connection -> !connection.isDisabled())
                .filter(connection -> connection.getIdentityName().equals(identityName))
                .map(DotConfBase::getName)
                .toArray(String[]::new);
    }
}
