package com.splunk.dbx.connector.health;

import com.codahale.metrics.MetricRegistry;

import java.time.Duration;

/**
 * abstract interface to hide implementation details for how connection pool metrics will be reported.
 */
public interface ConnectionPoolMetricsReporter {
    /**
     * Implementations choose where metrics go. The interval sets how often they are reported.
     */
    void collectMetrics(MetricRegistry metrics, Duration metricsCollectInterval);
}
