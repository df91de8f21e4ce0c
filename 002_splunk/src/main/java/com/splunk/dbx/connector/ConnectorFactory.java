/*
 * Turns a ConnectionConf into a JdbcConnector backed by an open JDBC connection. create validates
 * the connection and identity, builds driver Properties from credentials, SSL settings and extra
 * properties, and wraps them in ConnectionParameters. It then opens a connection either directly
 * through DriverManager or from a HikariCP pool. Pools live in a size-bounded, access-expiring
 * Guava LoadingCache keyed by ConnectionParameters, and their removal shuts the pool down. Each
 * pool reports into one shared MetricRegistry that a log reporter samples on a fixed interval.
 * Kerberos-integrated URLs take a separate path that logs in through JAAS and opens the connection
 * inside Subject.doAs.
 */
package com.splunk.dbx.connector;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Sets;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.health.ConnectionPoolMetricsReporter;
import com.splunk.dbx.connector.health.impl.ConnectionPoolMetricsLogReporter;
import com.splunk.dbx.connector.security.SSLStrategy;
import com.splunk.dbx.connector.utils.JdbcConnectorFactory;
import com.splunk.dbx.crypto.KeyStoreCertificateManager;
import com.splunk.dbx.exception.NotAuthorizedException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.utils.StaticFilePaths;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.sql.Connection.TRANSACTION_NONE;
import static java.sql.Connection.TRANSACTION_READ_COMMITTED;
import static java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
import static java.sql.Connection.TRANSACTION_REPEATABLE_READ;
import static java.sql.Connection.TRANSACTION_SERIALIZABLE;

public class ConnectorFactory {
    private final static Logger logger = LoggerFactory.getLogger(ConnectorFactory.class);

    /**
     * Maps a configured isolation name, after upper-casing, to the java.sql.Connection constant.
     * Names absent from this map produce null, and no isolation level is then set.
     */
    private final static Map<String, Integer> ISOLATION_LEVELS = Map.of(
            "TRANSACTION_NONE", TRANSACTION_NONE,
            "TRANSACTION_READ_COMMITTED", TRANSACTION_READ_COMMITTED,
            "TRANSACTION_READ_UNCOMMITTED", TRANSACTION_READ_UNCOMMITTED,
            "TRANSACTION_REPEATABLE_READ", TRANSACTION_REPEATABLE_READ,
            "TRANSACTION_SERIALIZABLE", TRANSACTION_SERIALIZABLE
    );

    private static final String USER_PROP_NAME = "user";
    private static final String PASSWORD_PROP_NAME = "password";
    private static final String TOKEN_PROP_NAME = "token";

    /**
     * Shared by every pool built in createDataSource, and sampled by the reporter started in the
     * constructor.
     */
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final KeyStoreCertificateManager certificateManager;
    /**
     * Loaded lazily by getCacheLoader on the first get for a parameter set. Entries leave the
     * cache on eviction or invalidation, and onCacheRemoval then shuts their pool down.
     */
    private final LoadingCache<ConnectionParameters, HikariDataSource> connectionPools;

    private LoadingCache<ConnectionParameters, HikariDataSource> createCache(ConnectorFactoryConfiguration configuration) {
        return CacheBuilder
                .newBuilder()
                .maximumSize(configuration.getMaxDataSourcesAllowed())
                .expireAfterAccess(configuration.getDataSourceMaxIdleTime().toMillis(), TimeUnit.MILLISECONDS)
                .removalListener(onCacheRemoval())
                .build(getCacheLoader());
    }

    @VisibleForTesting
    public ConnectorFactory() {
        this(new ConnectorFactoryConfiguration(), new KeyStoreCertificateManager("changeme", null));
    }

    public ConnectorFactory(String keyStorePassword) {
        this(new ConnectorFactoryConfiguration(), new KeyStoreCertificateManager(keyStorePassword, null));
    }

    /**
     * Builds the cache first and then starts metrics reporting, so every pool created later
     * registers into the registry the reporter is already sampling.
     */
    @Inject
    public ConnectorFactory(ConnectorFactoryConfiguration connectorFactoryConfiguration, KeyStoreCertificateManager certificateManager) {
        this.certificateManager = certificateManager;
        this.connectionPools = createCache(connectorFactoryConfiguration);
        collectConnectionPoolMetrics(connectorFactoryConfiguration);
    }

    long getConnectionPoolNumber() {
        return connectionPools.size();
    }

    /**
     * Removes every cached pool whose connection name is in the given list and returns how many
     * entries the cache lost. For example, passing "a", "a", "b" dedups to {a, b} and logs a
     * warning. If two pools are named a, for different credentials, and one is named b, the result
     * is 3.
     */
    public long removeConnectionPools(String... connectionsToRemove) {
        logger.debug("action=start_cleaning_up_connection_pools");

        HashSet<String> connections = Sets.newHashSet(connectionsToRemove);
        if (connectionsToRemove.length != connections.size()) {
            logger.warn("action=dedup_connections_to_remove dedup_connections={} given_connections={}",
                    connections, connectionsToRemove);
        }

        long beforeCount = connectionPools.size();
        Set<ConnectionParameters> disabledPools = connectionPools.asMap().keySet()
                .stream().filter(param -> connections.contains(param.name))
                .collect(Collectors.toSet());
        connectionPools.invalidateAll(disabledPools);
        // cleanUp runs pending maintenance, so the size read afterwards reflects the invalidations
        // and the removal listener has had a chance to shut the pools down.
        connectionPools.cleanUp();
        long afterCount = connectionPools.size();

        logger.debug("action=clean_up_connection_pools_in_connector_factory disabled_pools={} before_size={} after_size={}",
                disabledPools.size(), beforeCount, afterCount);
        return beforeCount - afterCount;
    }

    /**
     * Properties are filled in a set order: credentials, then SSL entries, then user-supplied
     * connection properties, so later entries overwrite earlier ones with the same key. If
     * building the connector fails after the connection is open, the connection is closed and the
     * original exception is rethrown.
     */
    public JdbcConnector create(ConnectionConf connectionConf) throws SQLException {
        validateInput(connectionConf);

        Properties prop = new Properties();
        setCredentials(prop, connectionConf.getIdentity());
        setSSLProperties(connectionConf, prop, certificateManager.getKeystorePassword());
        // Attach the extra JDBC parameters. Note that these values will override existing values.
        if (connectionConf.getConnectionProperties() != null) {
            prop.putAll(connectionConf.getConnectionProperties());
        }

        ConnectionParameters params = new ConnectionParameters(connectionConf, getJdbcUrl(connectionConf), prop);
        Connection connection = getConnection(params, connectionConf);
        try {
            logger.info("action=database_connection_created driver_version={}", connection.getMetaData().getDriverVersion());
            return JdbcConnectorFactory.INSTANCE.createConnectorByName(connectionConf.getServiceClass(), connection);
        } catch (SQLException | RuntimeException e) {
            closeQuietly(connection, e);
            throw e;
        }
    }

    public void cleanUp() {
        logger.debug("action=clean_up_connection_pools_before current_connection_pools_size={}", getConnectionPoolNumber());
        connectionPools.cleanUp();
        logger.debug("action=clean_up_connection_pools_after current_connection_pools_size={}", getConnectionPoolNumber());
    }

    /**
     * Checks run in this order: a disabled connection, then a missing identity
     * (NullPointerException), then a disabled identity. A disabled connection is therefore
     * reported even when its identity is also missing.
     */
    static void validateInput(ConnectionConf connectionConf) {

        IdentityConf identity = connectionConf.getIdentity();

        if (connectionConf.isDisabled()) {
            throw new NotAuthorizedException().withDetails(
                    String.format("Connection %s has been disabled and cannot be used", connectionConf.getTitle()));
        }

        Objects.requireNonNull(identity, "No identity has been provided to create the connector");

        if (identity.isDisabled()) {
            throw new NotAuthorizedException().withDetails(
                    String.format("Identity %s has been disabled and cannot be used", identity.getTitle()));
        }
    }

    /**
     * A customized connection uses its raw URL; otherwise the URL is built from the template. A
     * null result is logged and then raised as a NullPointerException.
     */
    static String getJdbcUrl(ConnectionConf connectionConf) {
        String jdbcUrl = connectionConf.isCustomizedUrl() ? connectionConf.getJdbcUrl() : connectionConf.buildJdbcUrlFromTemplate();

        if (jdbcUrl == null) {
            logger.error("action=creating_connector unable to create connector because jdbcUrl is null");
        }

        Objects.requireNonNull(jdbcUrl, "jdbcUrl was not customized and cannot be built from jdbcUrlFormat or jdbcUrlSSLFormat");
        return jdbcUrl;
    }

    static void setSSLProperties(ConnectionConf connectionConf, Properties prop, String password) {
        // SSL properties are added only when SSL is enabled and a non-blank certificate is
        // configured. The connection type picks the strategy that writes the entries, and the
        // keystore password is handed to it.
        if (connectionConf.isJdbcUseSSL() && StringUtils.isNotBlank(connectionConf.getCertificate())) {
            logger.debug("action=creating_connector adding ssl for connection={}", connectionConf.getName());

            SSLStrategy sslStrategy = SSLStrategy.selectStrategy(connectionConf.getConnectionType());
            sslStrategy.defineSSLProperties(prop, password);
        }
    }

    /**
     * Each entry is set only when non-null, because Properties.setProperty throws on a null value.
     * A token-only identity therefore yields a Properties object with just "token".
     */
    static void setCredentials(Properties prop, IdentityConf identity) {
        if (identity.getUsername() != null) {
            prop.setProperty(USER_PROP_NAME, identity.getUsername());
        }
        if (identity.getPassword() != null) {
            prop.setProperty(PASSWORD_PROP_NAME, identity.getPassword());
        }
        if (identity.getToken() != null) {
            prop.setProperty(TOKEN_PROP_NAME, identity.getToken());
        }
    }

    /**
     * Read-only mode and isolation are applied to every connection after it is obtained, pooled or
     * not. If either call fails, the connection is closed, which for a pooled connection hands it
     * back to HikariCP, and the failure propagates.
     */
    private Connection getConnection(ConnectionParameters params, ConnectionConf connectionConf) throws SQLException {
        boolean isPooled = connectionConf.isUseConnectionPool();
        boolean readOnly = connectionConf.isReadonly();
        Integer isolationLevel = getIsolationLevel(connectionConf);

        logger.debug("action=database_connection_established connection={} jdbc_url={} user={} is_pooled={} number_of_connection_pools={}",
                params.name, params.jdbcUrl, params.props.getProperty("user"), isPooled, connectionPools.size());
        Connection connection = isPooled ? getConnectionFromPool(params) : getConnectionWithoutPool(params);

        try {
            connection.setReadOnly(readOnly);

            if (isolationLevel != null) {
                connection.setTransactionIsolation(isolationLevel);
            }
        } catch (SQLException | RuntimeException e) {
            closeQuietly(connection, e);
            throw e;
        }
        return connection;
    }

    /**
     * A failure while closing is attached to the original exception as suppressed, so the caller
     * still sees the first cause.
     */
    private static void closeQuietly(Connection connection, Exception cause) {
        try {
            connection.close();
        } catch (SQLException closeException) {
            cause.addSuppressed(closeException);
        }
    }

    /**
     * The cache lookup runs first and creates the pool on the first request for these parameters,
     * even when the Kerberos branch then opens its connection directly. Checked loader failures
     * arrive as ExecutionException and are rethrown unchecked.
     */
    private Connection getConnectionFromPool(ConnectionParameters params) throws SQLException {
        try {
            HikariDataSource ds = connectionPools.get(params);
            return isJavaKerberosConnection(params) ? getJavaKerberosConnection(params) : ds.getConnection();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private Connection getConnectionWithoutPool(ConnectionParameters params) throws SQLException {
        return isJavaKerberosConnection(params) ? getJavaKerberosConnection(params) : DriverManager.getConnection(params.jdbcUrl, params.props);
    }

    /**
     * Points the JVM-wide java.security.auth.login.config system property at kerberos_client.conf
     * in the config folder. The call fails with FileNotFoundException when that file is absent. It
     * then performs a JAAS login under the entry "dbx-kerberos" and opens the driver connection as
     * the logged-in subject. Every failure, including login errors, is rethrown wrapped in a
     * RuntimeException.
     */
    private Connection getJavaKerberosConnection(ConnectionParameters params) {
        try {
            Path configFolder = StaticFilePaths.getConfigFolder();
            Path kerberosClientConfPath = Paths.get(configFolder.toString(), "kerberos_client.conf");
            if (Files.exists(kerberosClientConfPath)) {
                logger.debug("action=read_kerberos_client_conf path={}", kerberosClientConfPath);
                System.setProperty("java.security.auth.login.config", kerberosClientConfPath.toString());
            } else {
                throw new FileNotFoundException(MessageEnum.KERBEROS_CLIENT_CONF_NOT_FOUND_ERROR.getLocalizedMessage(Map.of("path", kerberosClientConfPath.toString())));
            }
            // The callback handler answers name and password prompts from the "user" and
            // "password" properties and rejects any other callback type.
            final LoginContext conext = new LoginContext("dbx-kerberos", callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(params.props.getProperty("user"));
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(params.props.getProperty("password").toCharArray());
                    } else {
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            });
            conext.login();
            final Subject principalSubject = conext.getSubject();

            return Subject.doAs(principalSubject, (PrivilegedExceptionAction<Connection>) () -> {
                try {
                    Connection con = DriverManager.getConnection(params.jdbcUrl, params.props);
                    return con;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Each Properties entry prints as key=value, joined with ';'. For example, {user=a,
     * integratedSecurity=true} becomes "user=a;integratedSecurity=true", in hash-table order.
     */
    private String convertPropertiesToString(Properties props) {
        List<String> ls = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            ls.add(entry.toString());
        }

        return String.join(";", ls);
    }

    /**
     * Treats a connection as Kerberos-integrated when the URL plus its flattened properties
     * contain both authenticationScheme=javaKerberos and integratedSecurity=true, compared
     * case-insensitively. For example, a URL ending ";integratedSecurity=true" plus a property
     * authenticationScheme=JavaKerberos matches. Either setting alone does not match.
     */
    private boolean isJavaKerberosConnection(ConnectionParameters params) {
        if (params == null) {
            return false;
        }
        if (params.jdbcUrl == null) {
            return false;
        }
        String jdbcUrl = params.jdbcUrl;

        if (params.props != null) {
            jdbcUrl = jdbcUrl + ";" + convertPropertiesToString(params.props);
        }

        return jdbcUrl.toUpperCase().contains("authenticationScheme=javaKerberos".toUpperCase()) &&
                jdbcUrl.toUpperCase().contains("integratedSecurity=true".toUpperCase());
    }

    /**
     * Called only by the cache loader, once per distinct parameter set. Every property, including
     * user and password, is also passed as a data-source property, and keys must be Strings or the
     * cast throws ClassCastException. The pool-size and timeout fields are unboxed here, so a null
     * in any of them throws a NullPointerException while the pool is being built.
     */
    private HikariDataSource createDataSource(ConnectionParameters params) {
        logger.info("action=create_new_connection_pool pool_name={} jdbc_url={} pool_id='{}'",
                getPoolName(params), params.jdbcUrl, params);
        HikariDataSource ds = new HikariDataSource();
        String poolName = getPoolName(params);
        ds.setPoolName(poolName);
        ds.setJdbcUrl(params.jdbcUrl);
        ds.setUsername(params.props.getProperty(USER_PROP_NAME));
        ds.setPassword(params.props.getProperty(PASSWORD_PROP_NAME));
        // MBean registration is what lets getPoolInfo find this pool over JMX by its pool name.
        ds.setRegisterMbeans(true);

        if (!Strings.isNullOrEmpty(params.testQuery)) {
            ds.setConnectionTestQuery(params.testQuery);
        }
        for (Map.Entry<Object, Object> entry : params.props.entrySet()) {
            ds.addDataSourceProperty((String) entry.getKey(), entry.getValue());
        }

        ds.setMinimumIdle(params.minimumPoolSize);
        ds.setIdleTimeout(params.idleTimeout);

        ds.setConnectionTimeout(params.connectionTimeout);
        ds.setMaxLifetime(params.maxLifetime);
        ds.setMaximumPoolSize(params.maximumPoolSize);
        ds.setMetricRegistry(metricRegistry);
        return ds;
    }

    /**
     * Runs only from the removal listener when debug logging is on. It logs connection counts for
     * each pool still in the cache, and a JMX failure for one pool is logged without stopping the
     * rest.
     */
    private void collectConnectionPoolsInfo() {
        logger.debug("action=collect_connection_pools_info connection_pools={}", connectionPools.size());

        List<String> poolNames = connectionPools.asMap().keySet()
                .stream()
                .map(ConnectorFactory::getPoolName)
                .collect(Collectors.toList());

        for (String poolName: poolNames) {
            HikariPoolMXBean poolProxy = getPoolInfo(poolName);
            if (poolProxy != null) {
                try {
                    logger.debug("action=connection_pool_info name={} active_connections={} idle_connections={} total_connections={} threds_awaiting_connection={}",
                            poolName,
                            poolProxy.getActiveConnections(),
                            poolProxy.getIdleConnections(),
                            poolProxy.getTotalConnections(),
                            poolProxy.getThreadsAwaitingConnection());
                } catch (Exception e) {
                    logger.warn("action=failed_to_log_info_for_connection_pool connection_pool={} error={}", poolName, e.getCause());
                }
            }
        }

    }

    private void collectConnectionPoolMetrics(ConnectorFactoryConfiguration configuration) {
        logger.info("action=collect_connection_pool_metrics interval_in_seconds={}", configuration.getDataSourceCollectMetricsInterval().getSeconds());
        ConnectionPoolMetricsReporter metricsReporter = new ConnectionPoolMetricsLogReporter();

        metricsReporter.collectMetrics(metricRegistry, configuration.getDataSourceCollectMetricsInterval());
    }

    /**
     * Building the proxy does not check that the MBean exists; a missing pool surfaces only when a
     * getter is called, which collectConnectionPoolsInfo catches. Null is returned only when the
     * object name cannot be parsed.
     */
    private static HikariPoolMXBean getPoolInfo(String poolName) {
        try {
            return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    new ObjectName(String.format("com.zaxxer.hikari:type=Pool (%s)", poolName)),
                    HikariPoolMXBean.class);
        } catch (MalformedObjectNameException e) {
            logger.warn("action=connection_pool_jmx_bean_does_not_exist pool_name={} error={}", poolName, e.getMessage());
            return null;
        }
    }

    private static String getPoolName(ConnectionParameters params) {
        return String.format("unnamed_pool_%s_%s", params.hashCode(), params.jdbcUrl)
                .replaceAll("[:=]", "__");
    }

    /**
     * With no configured level the lookup uses "DATABASE_DEFAULT", which is not in the map, so the
     * result is null and the driver's default stays. For example, "read_committed" upper-cases to
     * TRANSACTION_READ_COMMITTED and maps to that constant.
     */
    private static Integer getIsolationLevel(ConnectionConf connectionConf) {
        String isolationLevel = "DATABASE_DEFAULT";
        if (connectionConf.getIsolationLevel() != null) {
            isolationLevel = connectionConf.getIsolationLevel();
        }

        return ISOLATION_LEVELS.get(isolationLevel.toUpperCase());
    }

    private CacheLoader<ConnectionParameters, HikariDataSource> getCacheLoader() {
        return new CacheLoader<>() {
            @Override
            @Nonnull
            public HikariDataSource load(@Nonnull ConnectionParameters param) {
                return createDataSource(param);
            }
        };
    }

    /**
     * Fires for size eviction, access expiry and explicit invalidation alike. It logs the removed
     * pool, optionally dumps the state of the remaining pools, and then shuts the removed data
     * source down.
     */
    private RemovalListener<ConnectionParameters, HikariDataSource> onCacheRemoval() {
        return (RemovalNotification<ConnectionParameters, HikariDataSource> notification) -> {
            ConnectionParameters param = notification.getKey();
            if (param != null) {
                logger.info("action=remove_connection_pool jdbc_url={} name={}", param.jdbcUrl, param.name);
            }
            if (logger.isDebugEnabled()) {
                collectConnectionPoolsInfo();
            }
            HikariDataSource dataSource = notification.getValue();
            if (dataSource != null) {
                HikariPoolShutdown.gracefulShutdown(dataSource, 10, 5000);
            }
        };
    }
}
