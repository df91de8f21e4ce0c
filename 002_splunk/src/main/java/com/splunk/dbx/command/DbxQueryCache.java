/*
 * Holds state that is reused across query runs: a connector factory built from the keystore
 * password, a drivers folder that starts at the static default and can be replaced, a flush batch
 * size, and a thread-safe record of driver names already marked as loaded.
 */
package com.splunk.dbx.command;

import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.utils.StaticFilePaths;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

public class DbxQueryCache {
    /**
     * Only the keys matter, since every stored value is true; getDriver returns true once
     * setDriver has been called for that name.
     */
    private final ConcurrentHashMap<String, Boolean> loadedDrivers = new ConcurrentHashMap<>();
    private final ConnectorFactory factory;
    private       Path             driversFolder;
    /**
     * Stays 0 until setFlushBatchSize is called.
     */
    private       int              flushBatchSize;

    public DbxQueryCache(String keyStorePassword) {
        this.factory = new ConnectorFactory(keyStorePassword);
        this.driversFolder = StaticFilePaths.getDriversFolder();
    }

    public void setDriver(String driver) {
        loadedDrivers.put(driver, true);
    }

    public boolean getDriver(String driver) {
        return loadedDrivers.get(driver) != null;
    }

    public ConnectorFactory getFactory() {
        return factory;
    }

    public void setDriversFolder(Path driversFolder) {
        this.driversFolder = driversFolder;
    }

    public Path getDriversFolder() {
        return driversFolder;
    }

    public void setFlushBatchSize(int flushBatchSize) {
        this.flushBatchSize = flushBatchSize;
    }

    public int getFlushBatchSize() {
        return flushBatchSize;
    }
}
