/*
 * Logs every metric in the given registry through an SLF4J logger named after this class, on a
 * fixed schedule whose period is the interval in seconds. Each collectMetrics call builds and
 * starts a separate reporter, so two calls produce two streams of log lines.
 */
package com.splunk.dbx.server.health.impl;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.splunk.dbx.server.health.HealthMetricsReporter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthMetricsLogReporter implements HealthMetricsReporter {

    @Override
    public void collectMetrics(final MetricRegistry metricRegistry, final long collectIntervalInSecs) {
        final Logger metricsLogger = LoggerFactory.getLogger(HealthMetricsLogReporter.class);
        final Slf4jReporter reporter = Slf4jReporter.forRegistry(metricRegistry).outputTo(metricsLogger).build();
        reporter.start(collectIntervalInSecs, TimeUnit.SECONDS);
    }
}
