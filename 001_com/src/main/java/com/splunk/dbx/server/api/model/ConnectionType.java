/*
 * Mutable description of one kind of database connection: JDBC driver class, plain and SSL URL
 * formats, default port and database, and pooling flag. Lombok generates accessors and a
 * field-by-field equals and hashCode.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode
public class ConnectionType {

    private String name;
    private String displayName;
    private String jdbcDriverClass;
    private String jdbcUrlSSLFormat;

    private String jdbcUrlFormat;

    /**
     * Primitive, so it is 0 rather than null when never set.
     */
    private int port;

    /**
     * Jackson reads and writes this field under the JSON key database, not defaultDatabase;
     * toString still labels it defaultDatabase.
     */
    @JsonProperty(value = "database")
    private String defaultDatabase;

    private String serviceClass;
    private String supportedVersions;
    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean useConnectionPool;

    @Override
    public String toString() {
        return "ConnectionType{name='" + name + "', displayName='" + displayName + "', jdbcDriverClass='"
                + jdbcDriverClass + "', jdbcUrlSSLFormat='" + jdbcUrlSSLFormat + "', jdbcUrlFormat='" + jdbcUrlFormat
                + "', port=" + port + ", defaultDatabase='" + defaultDatabase + "', serviceClass='" + serviceClass
                + "', supportedVersions='" + supportedVersions + "', useConnectionPool=" + useConnectionPool + "}";
    }
}
