/*
 * Describes a kind of database connection: its driver class, plain and SSL JDBC URL templates with
 * <name> placeholders, default port and database, pool limits and driver properties, all bound
 * from JSON. ConnectionConf names this class in its @Inherited annotation, keyed by
 * connectionType. ConnectionConf also carries fields of the same names for the templates, driver
 * class, port, database and pool settings.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.ConnectionPropertiesDeserializer;
import com.splunk.dbx.model.converter.ConnectionPropertiesSerializer;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.NumericBooleanSerializer;

import java.util.Properties;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@ApiPath(
        baseUrl = "configs/conf-db_connection_types",
        entityId = "{0}"
)
public class ConnectionTypeConf extends DotConfBase {

    @Getter
    @Setter
    private String displayName;

    @Getter
    @Setter
    private String jdbcDriverClass;

    @Getter
    @Setter
    private String jdbcUrlSSLFormat;

    @Getter
    @Setter
    @NotNull
    private String jdbcUrlFormat;

    @Setter
    @Getter
    @Min(0)
    private int port;

    @Getter
    private String defaultDatabase;

    @Getter
    @Setter
    private String serviceClass;

    @Getter
    @Setter
    private String supportedVersions;

    @Getter
    @Setter
    private String supportedMajorVersion;

    @Getter
    @Setter
    private String supportedMinorVersion;

    /**
     * Written and read through the numeric boolean converters in both directions; ConnectionConf
     * reads its own flag with only the deserializer.
     */
    @Getter
    @Setter
    @JsonSerialize(using = NumericBooleanSerializer.class)
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean useConnectionPool;

    /**
     * Initial pool values that stay in place when JSON omits them; the lifetime 120000 and total
     * 16 here differ from the fallbacks 1800000 and 8 in ConnectionConf's getters.
     */
    @Getter
    @Setter
    private int maxConnLifetimeMillis = 120000;

    @Getter
    @Setter
    private int maxWaitMillis = 30000;

    @Getter
    @Setter
    private int maxTotalConn = 16;

    private Properties connectionProperties;

    @Getter
    @Setter
    private String testQuery;

    @JsonProperty("database")
    public void setDefaultDatabase(String defaultDatabase) {
        this.defaultDatabase = defaultDatabase;
    }

    @JsonSerialize(using = ConnectionPropertiesSerializer.class)
    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    @JsonProperty(value = "connection_properties")
    @JsonDeserialize(using = ConnectionPropertiesDeserializer.class)
    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
}
