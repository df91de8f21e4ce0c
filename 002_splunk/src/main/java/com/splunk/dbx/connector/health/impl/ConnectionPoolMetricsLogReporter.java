/*
 * Reports connection pool metrics by starting an Slf4j reporter that periodically writes every
 * metric in the registry to this class's logger.
 */
package com.splunk.dbx.connector.health.impl;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.splunk.dbx.connector.health.ConnectionPoolMetricsReporter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPoolMetricsLogReporter implements ConnectionPoolMetricsReporter {
    /**
     * logs the registry's metrics at the given interval.
     */
    @Override
    public void collectMetrics(MetricRegistry metricRegistry, Duration metricsCollectInterval) {
        Logger logger = LoggerFactory.getLogger(ConnectionPoolMetricsLogReporter.class);
        Slf4jReporter slf4jReporter = Slf4jReporter.forRegistry(metricRegistry).outputTo(logger).build();
        // The interval is passed in milliseconds, so Duration.ofSeconds(30) becomes 30000. Each
        // call builds and starts another reporter.
        slf4jReporter.start(metricsCollectInterval.toMillis(), TimeUnit.MILLISECONDS);
    }
}
