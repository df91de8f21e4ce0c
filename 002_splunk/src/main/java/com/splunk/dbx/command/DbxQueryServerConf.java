/*
 * Holds the query server's settings as a Jackson-bound bean whose setters take values from a
 * parsed document, ignoring unknown keys. Port, parallel query limit and flush batch size start at
 * 9999, 200 and 1000, so a document that omits them keeps those values; the drivers folder and
 * logback file stay null unless given.
 */
package com.splunk.dbx.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra service configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DbxQueryServerConf {
    /**
     * Boxed Integer, so an explicit null in the document replaces the default with null instead of
     * failing.
     */
    private Integer port = 9999;
    private Integer maxParallelQuery = 200;
    private Integer flushBatchSize = 1000;
    private String driversFolder;
    private String logbackConfigurationFile;

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setMaxParallelQuery(Integer maxParallelQuery) {
        this.maxParallelQuery = maxParallelQuery;
    }

    public void setFlushBatchSize(Integer flushBatchSize) {
        this.flushBatchSize = flushBatchSize;
    }

    public void setDriversFolder(String driversFolder) {
        this.driversFolder = driversFolder;
    }

    public void setLogbackConfigurationFile(String logbackConfigurationFile) {
        this.logbackConfigurationFile = logbackConfigurationFile;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getMaxParallelQuery() {
        return maxParallelQuery;
    }

    public Integer getFlushBatchSize() {
        return flushBatchSize;
    }

    public String getDriversFolder() {
        return driversFolder;
    }

    public String getLogbackConfigurationFile() {
        return logbackConfigurationFile;
    }
}
