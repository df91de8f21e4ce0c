/*
 * Holds the settings for one database connection pool, read from a ConnectionConf plus a resolved
 * JDBC URL and driver Properties. Instances serve as keys of the pool cache in ConnectorFactory.
 * Two parameter sets that agree on every field, including credentials inside props, share one
 * pool, and any difference yields a separate pool. toString prints a sanitized copy of the
 * properties so that log lines never show the password or token.
 */
package com.splunk.dbx.connector;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.splunk.dbx.model.conf.ConnectionConf;

import java.util.Properties;

public final class ConnectionParameters {
    public final String name;
    public final String jdbcUrl;
    public final String testQuery;

    /**
     * Copied from the configuration's max-wait value and later passed to HikariCP's
     * setConnectionTimeout, which takes milliseconds.
     */
    public final Integer connectionTimeout;
    public final Integer maxLifetime;
    // The minimum number of idle connections that HikariCP tries to maintain in the pool.
    // If the idle connections falls below this value and total connections in the pool are less than maximumPoolSize, HikariCP will make a best effort to add additional connections quickly and efficiently.
    public final Integer minimumPoolSize;
    // Here we use Hikari way to control max connections
    public final Integer maximumPoolSize;
    /**
     * Held by reference, not copied, so the constructor's CONNECTION_TYPE entry also appears in
     * the caller's Properties object. It must not change once this object is a cache key, because
     * hashCode and equals read it.
     */
    public final Properties props;
    public final Long idleTimeout;

    public ConnectionParameters(ConnectionConf connectionConf, String jdbcUrl, Properties props) {
        this.name = connectionConf.getName();
        this.jdbcUrl = jdbcUrl;
        this.testQuery = connectionConf.getTestQuery();
        this.connectionTimeout = connectionConf.getMaxWaitMillis();
        this.maxLifetime = connectionConf.getMaxConnLifetimeMillis();
        this.minimumPoolSize = connectionConf.getMinIdle();
        this.maximumPoolSize = connectionConf.getMaxTotalConn();
        this.idleTimeout = connectionConf.getIdleTimeout();
        this.props = props;
        // The guard matters because Properties rejects null values with a NullPointerException.
        if (connectionConf.getConnectionType() != null) {
            this.props.put("CONNECTION_TYPE", connectionConf.getConnectionType());
        }
    }

    /**
     * Includes props, so a different user, password or token produces a different key and
     * therefore a different pool.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.name,
                this.jdbcUrl,
                this.testQuery,
                this.connectionTimeout,
                this.maxLifetime,
                this.minimumPoolSize,
                this.maximumPoolSize,
                this.idleTimeout,
                this.props);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null) {
            return false;
        }

        // Requires the exact same runtime class rather than instanceof; the class is final, so the
        // two tests agree.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ConnectionParameters other = (ConnectionParameters)obj;

        return Objects.equal(this.name, other.name) &&
                Objects.equal(this.jdbcUrl, other.jdbcUrl) &&
                Objects.equal(this.testQuery, other.testQuery) &&
                Objects.equal(this.connectionTimeout, other.connectionTimeout) &&
                Objects.equal(this.maxLifetime, other.maxLifetime) &&
                Objects.equal(this.minimumPoolSize, other.minimumPoolSize) &&
                Objects.equal(this.maximumPoolSize, other.maximumPoolSize) &&
                Objects.equal(this.idleTimeout, other.idleTimeout) &&
                Objects.equal(this.props, other.props);
    }

    /**
     * testQuery is left out, and the properties come from getSanitizedProperties rather than the
     * live props.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("jdbcUrl", jdbcUrl)
                .add("connectionTimeout", connectionTimeout)
                .add("maxLifetime", maxLifetime)
                .add("minimumPoolSize", minimumPoolSize)
                .add("maximumPoolSize", maximumPoolSize)
                .add("idleTimeout", idleTimeout)
                .add("Properties", this.getSanitizedProperties())
                .toString();
    }

    /**
     * Works on a copy so that removing the secrets does not alter props, which is part of the
     * cache key. The password is removed only when present, while the token is removed
     * unconditionally; removing an absent key is harmless.
     */
    private Properties getSanitizedProperties() {
        Properties sanitizedProperties = new Properties();
        sanitizedProperties.putAll(this.props);
        if (this.props.containsKey("password")) {
            sanitizedProperties.remove("password");
        }
        sanitizedProperties.remove("token");
        return sanitizedProperties;
    }

}
