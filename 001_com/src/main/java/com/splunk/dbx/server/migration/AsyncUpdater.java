package com.splunk.dbx.server.migration;

import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.annotation.ApplicationScoped;

import io.dropwizard.util.Duration;

import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncUpdater updates conf async
 */
public class AsyncUpdater<T extends DotConfBase> {

    private static final Logger logger = LoggerFactory.getLogger(AsyncUpdater.class);

    private static final Duration DEFAULT_INTERVAL = Duration.milliseconds(100);

    /**
     * conf update queue
     */
    private final Deque<T> queue = new ConcurrentLinkedDeque<>();

    /**
     * locked conf list
     */
    private final Set<String> lockedConfs = ConcurrentHashMap.newKeySet();

    /**
     * Schedules the worker immediately, with no initial delay. Each tick takes at most one conf,
     * so throughput is one update per interval.
     */
    @Inject
    public AsyncUpdater(@Named("singleThreadExecutor") final ScheduledExecutorService executorService,
                        @ApplicationScoped final ConfigurationRepository<T> repository,
                        @Named("updateInterval") final Duration interval) {
        // A null interval falls back to 100 ms.
        Duration updateInterval = DEFAULT_INTERVAL;
        if (interval != null) {
            updateInterval = interval;
        }

        logger.debug("action=set_async_update_interval interval={}", updateInterval);

        executorService.scheduleAtFixedRate(() -> {
            T head = queue.poll();
            if (head != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("action=async_update queue_size={}", queue.size());
                }
                // Exceptions are caught so the scheduled task keeps running; an exception escaping
                // scheduleAtFixedRate would cancel every later run.
                try {
                    repository.update(head);
                    logger.debug("action=async_update_successful conf={}", head);
                    // The lock is released only after a successful write, so a failing conf stays
                    // locked.
                    lockedConfs.remove(head.getTitle());
                    logger.debug("action=remove_lock conf={}", head);
                } catch (Exception e) {
                    logger.error("action=async_update_failed conf={}", head, e);
                    // put item back at the tail of queue unless a newer version is already queued
                    if (queue.stream().noneMatch(c -> head.getTitle().equals(c.getTitle()))) {
                        queue.offer(head);
                    }
                }
            }
        }, 0, updateInterval.toMilliseconds(), TimeUnit.MILLISECONDS);
    }

    /**
     * asynchronously update conf
     *
     * @param conf updated conf
     */
    public void update(final T conf) {
        logger.debug("action=submit_conf_async_update conf={}", conf);
        // The conf counts as locked from submission until its write succeeds.
        this.lockedConfs.add(conf.getTitle());
        // offer adds at the tail, so confs are written in submission order.
        this.queue.offer(conf);
    }

    /**
     * check if conf is locked
     *
     * @param name input name
     * @return true if input is locked
     */
    public boolean isLocked(final String name) {
        return this.lockedConfs.contains(name);
    }
}
