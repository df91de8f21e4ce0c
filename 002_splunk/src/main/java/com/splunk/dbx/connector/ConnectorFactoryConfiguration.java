/*
 * Holds the tuning values ConnectorFactory reads once in its constructor. maxDataSourcesAllowed
 * caps the pool cache, dataSourceMaxIdleTime sets its expire-after-access time, and
 * dataSourceCollectMetricsInterval sets the metrics reporter's period. Setters must therefore be
 * called before the factory is built to have any effect.
 */
package com.splunk.dbx.connector;

import java.time.Duration;

public class ConnectorFactoryConfiguration {
    private Duration dataSourcesCleanUpInterval = Duration.ofMinutes(10);
    /**
     * Used as the cache's maximum entry count; when it is exceeded, pools are evicted and shut
     * down.
     */
    private int maxDataSourcesAllowed = 100000;
    /**
     * A pool not requested within this span expires from the cache and is shut down.
     */
    private Duration dataSourceMaxIdleTime = Duration.ofDays(1);
    private Duration dataSourceCollectMetricsInterval = Duration.ofMinutes(1);

    public Duration getDataSourcesCleanUpInterval() {
        return dataSourcesCleanUpInterval;
    }

    public void setDataSourcesCleanUpInterval(Duration dataSourcesCleanUpInterval) {
        this.dataSourcesCleanUpInterval = dataSourcesCleanUpInterval;
    }

    public int getMaxDataSourcesAllowed() {
        return maxDataSourcesAllowed;
    }

    public void setMaxDataSourcesAllowed(int maxDataSourcesAllowed) {
        this.maxDataSourcesAllowed = maxDataSourcesAllowed;
    }

    public Duration getDataSourceMaxIdleTime() {
        return dataSourceMaxIdleTime;
    }

    public void setDataSourceMaxIdleTime(Duration dataSourceMaxIdleTime) {
        this.dataSourceMaxIdleTime = dataSourceMaxIdleTime;
    }

    /**
     * @return the dataSourceCollectMetricsInterval
     */
    public Duration getDataSourceCollectMetricsInterval() {
        return dataSourceCollectMetricsInterval;
    }

    /**
     * @param dataSourceCollectMetricsInterval the dataSourceCollectMetricsInterval to set
     */
    public void setDataSourceCollectMetricsInterval(Duration dataSourceCollectMetricsInterval) {
        this.dataSourceCollectMetricsInterval = dataSourceCollectMetricsInterval;
    }

}
