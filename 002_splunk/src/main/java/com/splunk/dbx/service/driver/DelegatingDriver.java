/*
 * Wraps a JDBC Driver and forwards every Driver call unchanged, while carrying the jar path,
 * priority and source it came from. Equality and hash use the wrapped driver's class name and
 * version rather than its identity. As a result, two wrappers built from separate loads of the
 * same jar compare equal.
 */
package com.splunk.dbx.service.driver;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Registers a driver loaded by DriverClassLoader with DriverManager, which accepts only drivers
 * whose class the caller can see. Two wrappers are equal when they wrap the same driver class and
 * version from the same jar, priority and source, so a rescan recognises drivers already
 * registered.
 */
public final class DelegatingDriver implements Driver {

    private final Driver driver;
    private final Path path;
    private final int priority;
    private final String source;

    public DelegatingDriver(Driver driver, Path path, int priority, String source) {
        // Only driver is required; path and source may be null, which equals and hashCode handle
        // through Objects methods.
        this.driver = Objects.requireNonNull(driver);
        this.path = path;
        this.priority = priority;
        this.source = source;
    }

    /**
     * Returns the wrapped driver itself, not this wrapper.
     */
    public Driver unwrap() {
        return driver;
    }

    public Path getPath() {
        return path;
    }

    public int getPriority() {
        return priority;
    }

    public String getSource() {
        return source;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return driver.connect(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DelegatingDriver that = (DelegatingDriver) o;
        // Class names are compared instead of Class objects. For example, the same driver jar
        // loaded again by a new class loader yields a different Class but the same name and
        // version, so the wrappers still match. The version parts are read from the wrapped driver
        // through the forwarding getters.
        return priority == that.priority
                && driver.getClass().getName().equals(that.driver.getClass().getName())
                && getMajorVersion() == that.getMajorVersion()
                && getMinorVersion() == that.getMinorVersion()
                && Objects.equals(path, that.path)
                && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal wrappers hash alike, as
        // hash-based sets and maps require.
        return Objects.hash(driver.getClass().getName(), getMajorVersion(), getMinorVersion(), path, priority, source);
    }
}
