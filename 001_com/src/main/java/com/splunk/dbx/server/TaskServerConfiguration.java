/*
 * Dropwizard configuration for the task server, bound from YAML by Jackson and checked with Bean
 * Validation. Unknown keys are ignored. It holds the update interval, scheduled-job executor sizes
 * and timeout, drivers folder, metrics interval, connector factory settings and HTTP client
 * settings, each with a default except the drivers folder. getHost builds a host[:port] string
 * from the server factory's HTTP connectors.
 */
package com.splunk.dbx.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.splunk.dbx.connector.ConnectorFactoryConfiguration;

import io.dropwizard.Configuration;
import io.dropwizard.client.HttpClientConfiguration;
import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.util.Duration;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskServerConfiguration extends Configuration {

    @NotNull
    @JsonProperty
    private Duration updateInterval = Duration.milliseconds(100); // 100ms

    /**
     * The three executor sizes are bounded to 1..65536 independently; no constraint relates the
     * minimum to the maximum.
     */
    @Min(1)
    @Max(65536)
    @JsonProperty
    private int scheduledJobExecutorMinIdlePoolSize = 8;

    @Min(1)
    @Max(65536)
    @JsonProperty
    private int scheduledJobExecutorMaxPoolSize = 32;

    @Min(1)
    @Max(65536)
    @JsonProperty
    private int scheduledJobExecutorJobQueueSize = 128;

    /**
     * At least 1 ms; the default of 300000 ms is 5 minutes.
     */
    @Min(1)
    @JsonProperty
    private long scheduledJobExecutionTimeoutMs = 300_000L; // 5min

    @JsonProperty
    private String driversFolder;

    /**
     * Bounded to 1..3600 seconds and passed to the HTTP metrics reporter.
     */
    @Min(1)
    @Max(3600)
    @JsonProperty
    private long metricsCollectIntervalInSeconds = 60;

    private ConnectorFactoryConfiguration connectorFactoryConfiguration = new ConnectorFactoryConfiguration();

    @NotNull
    private HttpClientConfiguration httpClient = new HttpClientConfiguration();

    public int getScheduledJobExecutorMinIdlePoolSize() {
        return scheduledJobExecutorMinIdlePoolSize;
    }

    public int getScheduledJobExecutorMaxPoolSize() {
        return scheduledJobExecutorMaxPoolSize;
    }

    public int getScheduledJobExecutorJobQueueSize() {
        return scheduledJobExecutorJobQueueSize;
    }

    public long getScheduledJobExecutionTimeoutMs() {
        return scheduledJobExecutionTimeoutMs;
    }

    public String getDriversFolder() {
        return driversFolder;
    }

    @JsonProperty("httpClient")
    public HttpClientConfiguration getHttpClientConfiguration() {
        return httpClient;
    }

    @JsonProperty("httpClient")
    public void setHttpClientConfiguration(final HttpClientConfiguration httpClient) {
        this.httpClient = httpClient;
    }

    public long getMetricsCollectIntervalInSeconds() {
        return metricsCollectIntervalInSeconds;
    }

    public Duration getUpdateInterval() {
        return updateInterval;
    }

    @JsonProperty( "connectorFactory")
    public ConnectorFactoryConfiguration getConnectorFactoryConfiguration() {
        return connectorFactoryConfiguration;
    }

    @JsonProperty( "connectorFactory")
    public void setConnectorFactoryConfiguration(final ConnectorFactoryConfiguration connectorFactoryConfiguration) {
        this.connectorFactoryConfiguration = connectorFactoryConfiguration;
    }

    public String getHost() {
        final DefaultServerFactory serverFactory = (DefaultServerFactory) getServerFactory();
        for (final ConnectorFactory connector : serverFactory.getApplicationConnectors()) {
            if (connector.getClass().isAssignableFrom(HttpConnectorFactory.class)) {
                String host = ((HttpConnectorFactory) connector).getBindHost();
                final int port = ((HttpConnectorFactory) connector).getPort();
                if (host == null) {
                    host = "0.0.0.0";
                }
                if (port != 80) {
                    return String.format("%s:%d", host, port);
                } else {
                    return host;
                }
            }
        }

        // Returned when no connector matches.
        return "localhost:8080";
    }
}
