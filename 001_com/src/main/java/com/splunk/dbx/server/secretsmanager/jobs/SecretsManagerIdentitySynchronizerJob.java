/*
 * Keeps one recurring password-sync task for each enabled identity whose type is CYBER_ARK or
 * HASHICORP, held in a map from identity name to that task's ScheduledFuture. start subscribes
 * this object to the EventBus, then schedules every enabled identity that the identity service
 * returns. After that, create, update and delete events add, replace or cancel map entries by
 * name. Each task runs once with no delay and then repeats at the identity's sync frequency in
 * seconds. stop cancels every future and empties the map.
 */
package com.splunk.dbx.server.secretsmanager.jobs;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.splunk.dbx.logging.TraceIdTaskDecorator;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.server.api.model.Identity;
import com.splunk.dbx.server.api.service.event.CreatedIdentityEvent;
import com.splunk.dbx.server.api.service.event.DeletedIdentityEvent;
import com.splunk.dbx.server.api.service.event.UpdatedIdentityEvent;
import com.splunk.dbx.server.secretsmanager.SecretsManagerIdentityService;

import io.dropwizard.lifecycle.Managed;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

/**
 * The job that synchronizes secrets from Secrets Manager to identity stored in DBX.
 */
@Slf4j
public class SecretsManagerIdentitySynchronizerJob implements Managed {

    /**
     * Period used when an identity has a null sync frequency: 600 seconds, so the task repeats
     * every ten minutes.
     */
    private static final int DEFAULT_SYNC_FREQUENCY_IN_SECONDS = 600;
    private final ScheduledExecutorService scheduledExecutorService;
    private final SecretsManagerIdentitySynchronizerTask secretsManagerIdentitySynchronizerTask;
    private final SecretsManagerIdentityService secretsManagerIdentityService;
    private final EventBus eventBus;

    /**
     * Maps an identity name to its running schedule, so a name has at most one entry.
     * isAlreadyScheduled and getScheduleSize answer from this map.
     */
    private final AtomicReference<Map<String, ScheduledFuture<?>>> scheduledTasks = new AtomicReference<>(new HashMap<>());

    @Inject
    public SecretsManagerIdentitySynchronizerJob(
            @Named("singleThreadExecutor") final ScheduledExecutorService scheduledExecutorService,
            final SecretsManagerIdentitySynchronizerTask secretsManagerIdentitySynchronizerTask,
            final SecretsManagerIdentityService secretsManagerIdentityService,
            final EventBus eventBus) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.secretsManagerIdentitySynchronizerTask = secretsManagerIdentitySynchronizerTask;
        this.secretsManagerIdentityService = secretsManagerIdentityService;
        this.eventBus = eventBus;
    }

    @Override
    public void start() {
        log.info("action=start_identity_synchronizer_job");
        // Handlers are registered before the existing identities are scheduled, so identity events
        // posted from this point on are handled.
        registerEventsListener();
        initScheduleAfterStart();
    }

    @Override
    public void stop() {
        log.info("action=stop_identity_synchronizer_job");
        // cancelSchedule uses cancel(true), which may interrupt a run in progress. Clearing the
        // map afterwards makes isAlreadyScheduled report false for every name.
        scheduledTasks.get().values().forEach(this::cancelSchedule);
        scheduledTasks.get().clear();
    }

    @Subscribe
    public void onIdentityIsCreated(@NotNull final CreatedIdentityEvent event) {
        // On creation, a disabled secrets-manager identity is ignored, and an identity of any
        // other type is never scheduled.
        if (isStoredInSecretsManager(event.getIdentityConf()) && isIdentityEnabled(event.getIdentityConf())) {
            log.info("action=schedule_identity_synchronizer_task identity={}", event.getIdentityConf().getName());
            schedule(event.getIdentityConf());
        }
    }

    @Subscribe
    public void onIdentityIsUpdated(@NotNull final UpdatedIdentityEvent event) {
        if (isStoredInSecretsManager(event.getIdentityConf())) {
            log.info("action=update_schedule_identity_synchronizer_task identity={}", event.getIdentityConf().getName());
            final var identityName = event.getIdentityConf().getName();
            // Any existing schedule is dropped first so that a changed sync frequency takes
            // effect. The identity is then rescheduled only while it is enabled, so switching it
            // to disabled cancels the task and adds nothing.
            cancelAndRemoveScheduleIfExists(identityName);
            // It is possible to disable identity synchronization from third party vault.
            if (isIdentityEnabled(event.getIdentityConf())) {
                schedule(event.getIdentityConf());
            }
        }
    }

    @Subscribe
    public void onIdentityIsDeleted(@NotNull final DeletedIdentityEvent event) {
        if (isStoredInSecretsManager(event.getIdentityConf())) {
            log.info("action=cancel_schedule_identity_synchronizer_task identity={}", event.getIdentityConf().getName());
            // Removal is by name. If the name was never scheduled, for example because the
            // identity was disabled, nothing happens.
            cancelAndRemoveScheduleIfExists(event.getIdentityConf().getName());
        }
    }

    public boolean isAlreadyScheduled(final String identityName) {
        return scheduledTasks.get().containsKey(identityName);
    }

    public int getScheduleSize() {
        return scheduledTasks.get().size();
    }

    private void initScheduleAfterStart() {
        // On startup, identities come from the service as Identity objects, while events carry
        // IdentityConf, which is why schedule and isIdentityEnabled each have two overloads.
        secretsManagerIdentityService.getIdentitiesStoredInSecretsManager()
                .stream()
                .filter(this::isIdentityEnabled)
                .forEach(this::schedule);
    }

    private void schedule(@NotNull final Identity identity) {
        schedule(identity.getName(), identity.getSyncFrequency());
    }

    private void schedule(@NotNull final IdentityConf identity) {
        schedule(identity.getName(), identity.getSyncFrequency());
    }

    /**
     * The task from synchronize is wrapped in TraceIdTaskDecorator and starts at once. Example: a
     * frequency of 60 gives runs at 0 s, 60 s, 120 s and so on, and null gives 600 s. A frequency
     * of zero or less makes scheduleAtFixedRate throw IllegalArgumentException, and nothing is
     * stored.
     */
    private void schedule(final String identityName, final Integer syncFrequencyInSeconds) {
        scheduledTasks.get().put(identityName, scheduledExecutorService.scheduleAtFixedRate(
                new TraceIdTaskDecorator(secretsManagerIdentitySynchronizerTask.synchronize(identityName)),
                0L,
                Optional.ofNullable(syncFrequencyInSeconds).orElse(DEFAULT_SYNC_FREQUENCY_IN_SECONDS),
                TimeUnit.SECONDS));
    }

    private boolean isStoredInSecretsManager(@NotNull final IdentityConf identity) {
        return identity.getIdentityType() == IdentityType.CYBER_ARK || identity.getIdentityType() == IdentityType.HASHICORP;
    }

    private void cancelAndRemoveScheduleIfExists(final String identityName) {
        if (isAlreadyScheduled(identityName)) {
            cancelSchedule(scheduledTasks.get().get(identityName));
            scheduledTasks.get().remove(identityName);
        }
    }

    /**
     * Passing true allows a run that is executing to be interrupted. A future that is already
     * cancelled is left as it is.
     */
    private void cancelSchedule(@NotNull final ScheduledFuture<?> scheduledTask) {
        if (!scheduledTask.isCancelled()) {
            scheduledTask.cancel(true);
        }
    }

    private void registerEventsListener() {
        eventBus.register(this);
    }

    private boolean isIdentityEnabled(IdentityConf identity) {
        return !identity.isDisabled();
    }

    private boolean isIdentityEnabled(Identity identity) {
        return !identity.getDisabled();
    }

}
