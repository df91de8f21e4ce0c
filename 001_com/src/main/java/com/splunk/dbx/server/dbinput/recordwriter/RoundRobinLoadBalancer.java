/*
 * Hands out collectors in rotation, skipping any that are unhealthy or under back pressure, and
 * pauses between full passes when none is usable. currentIndex persists across calls, so each
 * search starts after the last collector tried.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoundRobinLoadBalancer {

    private static final Logger logger = LoggerFactory.getLogger(RoundRobinLoadBalancer.class);

    private static final int MAX_ATTEMPTS = 5;
    /**
     * Milliseconds, as Thread.sleep expects.
     */
    private static final int WAIT_BEFORE_RETRY = 5 * 1000;

    private final AtomicInteger currentIndex = new AtomicInteger(0);
    private final List<HttpEventCollector> collectors;

    public RoundRobinLoadBalancer(List<HttpEventCollector> collectors) {
        this.collectors = collectors;
    }

    public Optional<HttpEventCollector> getCollector() {
        // Max 5 iterations over all collectors
        int maxAttempts = MAX_ATTEMPTS * collectors.size();
        for (int attempts = 0; attempts < (maxAttempts); attempts++) {
            if (hasTriedForEachCollector(attempts)) {
                waitBeforeRetry();
            }
            // The modulo in getCollectorIndex keeps the index in range even if another thread
            // increments between this reset and the read.
            resetCurrentIndex();
            int index = getCollectorIndex();
            HttpEventCollector collector = collectors.get(index);
            if (collector.isHealthy() && !collector.hasBackPressure()) {
                return Optional.of(collector);
            }
            logger.warn("Http Event Collector {} is not available", collector.getHecUrl());
        }
        return Optional.empty();
    }

    public List<HttpEventCollector> getCollectors() {
        return collectors;
    }

    private void resetCurrentIndex() {
        if (currentIndex.get() >= collectors.size()) {
            currentIndex.set(0);
        }
    }

    private int getCollectorIndex() {
        return currentIndex.getAndIncrement() % collectors.size();
    }

    private boolean hasTriedForEachCollector(int attempts) {
        return attempts > 0 && attempts % collectors.size() == 0;
    }

    private void waitBeforeRetry() {
        logger.warn("There are no Http Event Collectors available at this time. Waiting {} seconds for next retry.", WAIT_BEFORE_RETRY / 1000);
        try {
            Thread.sleep(WAIT_BEFORE_RETRY);
        } catch (InterruptedException e) {
            // With the flag restored, later sleeps in the same call throw at once, so the
            // remaining pauses are skipped while attempts continue.
            Thread.currentThread().interrupt();
        }
    }

}
