package com.splunk.dbx.server.health;

import com.codahale.metrics.MetricRegistry;

/**
 * Implementations start periodic collection themselves; callers only choose the registry and
 * interval.
 */
public interface HealthMetricsReporter {

    /**
     * Register a listener to collect health metrics. Listener will be started.
     *
     * @param registry              metricRegistry
     * @param collectIntervalInSecs collection interval
     */
    void collectMetrics(MetricRegistry registry, long collectIntervalInSecs);
}
