/*
 * Maps a configured driver key to the JdbcConnector implementation that wraps a live JDBC
 * Connection, and creates that connector by reflection. The single enum constant fills the lookup
 * table once in its constructor and only reads it afterwards. Any key not in the table falls back
 * to the generic JdbcConnectorImpl instead of failing.
 */
package com.splunk.dbx.connector.utils;

import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.connector.impl.DB2ConnectorImpl;
import com.splunk.dbx.connector.connector.impl.InfluxDBConnectorImpl;
import com.splunk.dbx.connector.connector.impl.InformixConnectorImpl;
import com.splunk.dbx.connector.connector.impl.JdbcConnectorImpl;
import com.splunk.dbx.connector.connector.impl.MSSQLConnectorImpl;
import com.splunk.dbx.connector.connector.impl.MSSQLJtdsConnectorImpl;
import com.splunk.dbx.connector.connector.impl.MySQLConnectorImpl;
import com.splunk.dbx.connector.connector.impl.OracleConnectorImpl;
import com.splunk.dbx.connector.connector.impl.PostgresConnectorImpl;
import com.splunk.dbx.connector.connector.impl.SnowflakeConnectorImpl;
import com.splunk.dbx.connector.connector.impl.SybaseConnectorImpl;
import com.splunk.dbx.connector.connector.impl.TeraDataConnectorImpl;
import com.splunk.dbx.exception.InvalidConfigurationException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum JdbcConnectorFactory {

    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(JdbcConnectorFactory.class);

    /**
     * Keys are driver names and values are connector classes. Each class needs a public
     * constructor that takes one Connection, since creation looks up exactly that constructor.
     */
    private final Map<String, Class<?>> jdbcConnectorMap = new HashMap<>();

    JdbcConnectorFactory() {
        jdbcConnectorMap.put("com.splunk.dbx2.MSSQLJDBC", MSSQLConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.MSSQLJtdsJDBC", MSSQLJtdsConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.DB2JDBC", DB2ConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.InformixJDBC", InformixConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.OracleJDBC", OracleConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.SybaseJConnectJDBC", SybaseConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.TeradataJDBC", TeraDataConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.PostgresJDBC", PostgresConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.MySQLJDBC", MySQLConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.SnowflakeJDBC", SnowflakeConnectorImpl.class);
        jdbcConnectorMap.put("com.splunk.dbx2.InfluxDB", InfluxDBConnectorImpl.class);
    }

    public JdbcConnector createConnectorByName(String className, Connection connection) {
        try {
            // An unknown or null key is not an error here: HashMap returns the default, so the
            // generic connector is used.
            Class<?> jdbcConnectorClass = jdbcConnectorMap.getOrDefault(className, JdbcConnectorImpl.class);
            logger.debug("action=create_connector_by_name class_name={}", jdbcConnectorClass.getName());
            // The connection is passed straight to the new connector; this factory neither opens
            // nor closes it.
            return (JdbcConnector) jdbcConnectorClass.getConstructor(Connection.class).newInstance(connection);
        } catch (Exception e) {
            logger.error("action=create_connector_by_name status=Failed class_name={} reason={}", className, e.getMessage(), e);
            throw new InvalidConfigurationException();
        }
    }
}
