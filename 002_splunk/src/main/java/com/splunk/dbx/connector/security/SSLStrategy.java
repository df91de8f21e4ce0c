/*
 * Defines the hook that adds SSL settings to connection properties, and maps a connection type
 * string to its implementation. A caller picks a strategy with selectStrategy and then calls
 * defineSSLProperties on the properties it is about to connect with.
 */
package com.splunk.dbx.connector.security;

import java.util.Properties;

public interface SSLStrategy {

    void defineSSLProperties(Properties properties, String keyStorePassword);

    /**
     * Matching is exact and case-sensitive. A null or unknown type, including "mssql" (SQL Server
     * is keyed as "generic_mssql"), gets the logging-only default.
     */
    static SSLStrategy selectStrategy(String connectionType) {
        if (Strategies.MYSQL.getType().equals(connectionType))
            return Strategies.MYSQL.getStrategy();

        if (Strategies.MSSQL.getType().equals(connectionType))
            return Strategies.MSSQL.getStrategy();

        if (Strategies.ORACLE.getType().equals(connectionType))
            return Strategies.ORACLE.getStrategy();

        if (Strategies.DB2.getType().equals(connectionType))
            return Strategies.DB2.getStrategy();

        return Strategies.DEFAULT.getStrategy();
    }

    /**
     * Each constant holds one shared strategy instance, so every call for a type returns the same
     * object.
     */
    enum Strategies {
        MYSQL("mysql", new MySQLStrategy()),
        MSSQL("generic_mssql", new MSSQLStrategy()),
        ORACLE("oracle", new OracleStrategy()),
        DB2("db2", new Db2Strategy()),
        DEFAULT("default", new DefaultStrategy());

        private final String type;
        private final SSLStrategy strategy;

        Strategies(String type, SSLStrategy strategy) {
            this.type = type;
            this.strategy = strategy;
        }

        public String getType() {
            return type;
        }

        public SSLStrategy getStrategy() {
            return strategy;
        }
    }
}
