/*
 * Holds one database connection's settings as read from and written to JSON, and turns them into a
 * JDBC URL. Jackson fills the fields through the annotated setters, several of which rename keys
 * such as connection_type, database, identity and fetch_size. The pool and fetch getters fall back
 * to fixed defaults when a value was never set. buildJdbcUrlFromTemplate needs jdbcUrlFormat or
 * jdbcUrlSSLFormat to be set in code first, because neither can come from JSON. It picks one of
 * them by jdbcUseSSL, gathers host, port, database, org, informixserver and, if applicable,
 * domain_name, then has substituteTokens fill the <name> placeholders.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.Inherited;
import com.splunk.dbx.model.annotation.ManyToOne;
import com.splunk.dbx.model.converter.ConnectionPropertiesDeserializer;
import com.splunk.dbx.model.converter.ConnectionPropertiesSerializer;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@ApiPath(
        baseUrl = "configs/conf-db_connections",
        entityId = "{0}")
@Inherited(from = ConnectionTypeConf.class, mappedBy = "connectionType")
public class ConnectionConf extends DotConfBase {

    /**
     * Fallbacks returned by the pool and fetch getters when the matching field is null; 1800000
     * for the connection lifetime is thirty minutes in milliseconds.
     */
    private static final int DEFAULT_FETCH_SIZE = 100;
    private static final int DEFAULT_MAX_LIFETIME = 1800000;
    private static final int DEFAULT_MAX_WAIT = 30000;
    private static final int DEFAULT_MAX_TOTAL_CONNECTION = 8;
    private static final int DEFAULT_MIN_IDLE_CONNECTION = 1;
    private static final long DEFAULT_IDLE_TIMEOUT_CONNECTION = 600000L;

    /**
     * Matches a placeholder of at least one non-> character between angle brackets, so <host>
     * matches but <> does not; the possessive quantifier stops at the first closing bracket
     * without backtracking.
     */
    private static final Pattern tokenPattern = Pattern.compile("<[^>]++>");

    @Getter
    @NotNull
    private String connectionType;

    @Getter
    private String defaultDatabase;

    @Setter
    @Getter
    @NotNull
    private String host;

    @Getter
    @Setter
    private String jdbcUrl;

    @Getter
    private boolean jdbcUseSSL;

    @Setter
    @Getter
    private String certificate;

    @Setter
    @Getter
    @NotNull
    private Integer port;

    @Getter
    private String jdbcUrlSSLFormat;

    @Getter
    private String jdbcUrlFormat;

    @Setter
    @Getter
    private String serviceClass;

    @Getter
    @Setter
    private String jdbcDriverClass;

    @Getter
    @Setter
    private String testQuery;

    @Setter
    @Getter
    private String isolationLevel;

    @Getter
    private boolean readonly;

    @Getter
    @NotNull
    private String identityName;

    @Getter
    @Setter
    @ManyToOne(mappedBy="identityName")
    private IdentityConf identity;

    /**
     * Starts as true, so a connection uses the pool unless JSON sets the flag otherwise.
     */
    @Getter
    private boolean useConnectionPool = true;

    @Getter
    private Integer fetchSize;

    @Setter
    @Getter
    private Integer maxConnLifetimeMillis;

    @Setter
    private Integer maxWaitMillis;

    @Setter
    @JsonProperty
    private Integer minIdle;

    @Setter
    private Integer maxTotalConn;

    @Setter
    @JsonProperty
    private Long idleTimeout;

    @Setter
    @JsonProperty(value = "informixserver")
    private String informixServer;

    @Setter
    @Getter
    @JsonProperty(value = "org")
    private String org;

    /**
     * Extra driver properties, read under the key connection_properties and written through the
     * ConnectionProperties deserializer and serializer.
     */
    private Properties connectionProperties;

    @JsonProperty(value = "timezone")
    private String timezone;

    /**
     * A Boolean so that an absent value stays null; isLocalTimezoneConversionEnabled reads null as
     * false, while the Lombok getter returns the raw, possibly null, value.
     */
    @Getter
    private Boolean localTimezoneConversionEnabled;

    @JsonIgnore
    public IdentityConf getIdentity() {
        return identity;
    }

    @JsonProperty("connection_type")
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    @JsonProperty(value = "database")
    public void setDefaultDatabase(String defaultDatabase) {
        this.defaultDatabase = defaultDatabase;
    }

    @JsonProperty(value = "identity")
    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    /**
     * True only for a non-null, non-empty jdbcUrl, so an empty string counts as no custom URL.
     */
    @JsonIgnore
    public boolean isCustomizedUrl() {
        return this.jdbcUrl != null && this.jdbcUrl.length() > 0;
    }


    @JsonProperty("customizedJdbcUrl")
    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setJdbcUseSSL(boolean jdbcUseSSL) {
        this.jdbcUseSSL = jdbcUseSSL;
    }

    @JsonProperty("isolation_level")
    public void setIsolationLevel(String isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setUseConnectionPool(boolean useConnectionPool) {
        this.useConnectionPool = useConnectionPool;
    }

    /**
     * Returns 100 when fetch_size was never set, and the stored value otherwise; the pool getters
     * below follow the same null-to-default rule.
     */
    public Integer getFetchSize() {
        if (fetchSize == null) {
            return DEFAULT_FETCH_SIZE;
        }
        return fetchSize;
    }

    @JsonProperty("fetch_size")
    public void setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    public Integer getMaxConnLifetimeMillis() {
        return Objects.requireNonNullElse(maxConnLifetimeMillis, DEFAULT_MAX_LIFETIME);
    }

    public Integer getMaxWaitMillis() {
        if (maxWaitMillis == null) {
            return DEFAULT_MAX_WAIT;
        }
        return maxWaitMillis;
    }

    /**
     * Unboxes to a primitive int, giving 1 when minIdle is null.
     */
    public int getMinIdle() {
        if (minIdle == null){
            return DEFAULT_MIN_IDLE_CONNECTION;
        }
        return minIdle.intValue();
    }

    public Integer getMaxTotalConn() {
        if (maxTotalConn == null) {
            return DEFAULT_MAX_TOTAL_CONNECTION;
        }
        return maxTotalConn;
    }

    public long getIdleTimeout(){
        if ( idleTimeout == null){
            return DEFAULT_IDLE_TIMEOUT_CONNECTION;
        }
        return idleTimeout.longValue();
    }

    /**
     * For an informix connection with no server set, this returns an empty string instead of null,
     * so substituteTokens replaces <informixserver> with nothing rather than leaving the
     * placeholder in the URL. Other connection types get the raw value, which may be null.
     */
    @JsonIgnore
    public String getInformixServer() {
        if (Objects.equals("informix", connectionType) && informixServer == null) {
            return "";
        }
        return informixServer;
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

    @JsonIgnore
    public void setJdbcUrlSSLFormat(String jdbcUrlSSLFormat) {
        this.jdbcUrlSSLFormat = jdbcUrlSSLFormat;
    }

    @JsonIgnore
    public void setJdbcUrlFormat(String jdbcUrlFormat) {
        this.jdbcUrlFormat = jdbcUrlFormat;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isLocalTimezoneConversionEnabled() {
        return localTimezoneConversionEnabled != null && localTimezoneConversionEnabled;
    }

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setLocalTimezoneConversionEnabled(boolean localTimezoneConversionEnabled) {
        this.localTimezoneConversionEnabled = localTimezoneConversionEnabled;
    }

    /**
     * Compares raw fields, not the defaulted getters, so a connection with fetchSize null and one
     * with fetchSize 100 are unequal although both report 100.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectionConf that = (ConnectionConf) o;
        return jdbcUseSSL == that.jdbcUseSSL && readonly == that.readonly &&
                Objects.equals(connectionType, that.connectionType) &&
                Objects.equals(defaultDatabase, that.defaultDatabase) &&
                Objects.equals(host, that.host) &&
                Objects.equals(jdbcUrl, that.jdbcUrl) &&
                Objects.equals(port, that.port) &&
                Objects.equals(jdbcUrlSSLFormat, that.jdbcUrlSSLFormat) &&
                Objects.equals(jdbcUrlFormat, that.jdbcUrlFormat) &&
                Objects.equals(serviceClass, that.serviceClass) &&
                Objects.equals(jdbcDriverClass, that.jdbcDriverClass) &&
                Objects.equals(testQuery, that.testQuery) &&
                Objects.equals(isolationLevel, that.isolationLevel) &&
                Objects.equals(identityName, that.identityName) &&
                Objects.equals(identity, that.identity) &&
                Objects.equals(useConnectionPool, that.useConnectionPool) &&
                Objects.equals(fetchSize, that.fetchSize) &&
                Objects.equals(maxConnLifetimeMillis, that.maxConnLifetimeMillis) &&
                Objects.equals(maxWaitMillis, that.maxWaitMillis) &&
                Objects.equals(minIdle, that.minIdle) &&
                Objects.equals(maxTotalConn, that.maxTotalConn) &&
                Objects.equals(idleTimeout, that.idleTimeout) &&
                Objects.equals(informixServer, that.informixServer) &&
                Objects.equals(org, that.org) &&
                Objects.equals(timezone, that.timezone) &&
                Objects.equals(connectionProperties, that.connectionProperties);
    }

    /**
     * Hashes a subset of the fields compared in equals (org is compared but not hashed), which
     * still gives equal objects equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(connectionType, defaultDatabase, host, jdbcUrl, jdbcUseSSL, port, jdbcUrlSSLFormat,
                jdbcUrlFormat, serviceClass, jdbcDriverClass, testQuery, isolationLevel,
                readonly, identityName, identity, useConnectionPool, fetchSize, maxConnLifetimeMillis,
                maxWaitMillis, minIdle, maxTotalConn, idleTimeout, informixServer, timezone, connectionProperties);
    }

    /**
     * Returns null when no identity has been resolved, rather than failing.
     */
    public String getUsername() {
        if (getIdentity() != null) {
            return getIdentity().getUsername();
        }
        return null;
    }

    public String buildJdbcUrlFromTemplate() {
        String urlFormat = this.jdbcUrlFormat;
        // The SSL flag alone picks the template: with SSL on, jdbcUrlFormat is not consulted even
        // if jdbcUrlSSLFormat is null, and that null then triggers the exception below.
        if (isJdbcUseSSL()) {
            urlFormat = this.jdbcUrlSSLFormat;
        }

        // Both template setters are ignored by Jackson, so a null here means the template was
        // never set in code; the message names the connection by its title.
        if (urlFormat == null) {
            throw new IllegalStateException(
                    String.format("UrlFormat is null, ConnectionConf is not fully resolved, name: %s", this.getTitle())
            );
        }

        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("database", this.getDefaultDatabase());
        valuesMap.put("host", this.getHost());
        valuesMap.put("port", this.getPort());
        valuesMap.put("org", this.getOrg());
        valuesMap.put("informixserver", this.getInformixServer());

        // domain_name is supplied only when isUseWinAuth is true. Otherwise only the exact text
        // domain=<domain_name> is removed, and any separators around it stay, so
        // ;domain=<domain_name>; becomes ;;.
        if (this.getIdentity() != null && this.getIdentity().isUseWinAuth()) {
            valuesMap.put("domain_name", this.getIdentity().getDomainName());
        } else {
            // hardcoded logics, request URL should not have domain attribute for non win auth
            urlFormat = urlFormat.replace("domain=<domain_name>", "");
        }
        return substituteTokens(urlFormat, valuesMap);
    }

    /**
     * Walks each placeholder match in order. For each one it appends the text since the previous
     * match, then either the value's toString or, when the key is absent or maps to null, the
     * original <token> unchanged. Example: <host>:<x> with host h gives h:<x>.
     */
    private String substituteTokens(String urlFormat, Map<String, Object> valuesMap) {
        Matcher matcher = tokenPattern.matcher(urlFormat);

        StringBuilder builder = new StringBuilder();
        int startIndex = 0;

        while (matcher.find()) {
            String token = matcher.group(0);

            // strip the surrounding angle brackets, like <abc> -> abc
            token = token.substring(1, token.length() - 1);

            String replacement = null;
            Object value = valuesMap.get(token);
            if (value != null) {
                replacement = value.toString();
            }

            // Copies the literal text between the end of the previous match and the start of this
            // one.
            builder.append(urlFormat, startIndex, matcher.start());
            if (replacement != null) {
                builder.append(replacement);
            } else {
                builder.append(matcher.group(0));
            }
            startIndex = matcher.end();
        }

        // Appends the tail after the last match; with no matches this is the whole template.
        builder.append(urlFormat.substring(startIndex));
        return builder.toString();
    }

    /**
     * Prints the identity through its own toString; org, informixServer, certificate and the local
     * timezone flag are not included.
     */
    @Override
    public String toString() {
        return "ConnectionConf{" +
                "connectionType='" + connectionType + '\'' +
                ", defaultDatabase='" + defaultDatabase + '\'' +
                ", host='" + host + '\'' +
                ", jdbcUrlFormat='" + jdbcUrlFormat + '\'' +
                ", jdbcUrlSSLFormat='" + jdbcUrlSSLFormat + '\'' +
                ", jdbcUseSSL=" + jdbcUseSSL +
                ", port=" + port +
                ", serviceClass='" + serviceClass + '\'' +
                ", jdbcDriverClass='" + jdbcDriverClass + '\'' +
                ", testQuery='" + testQuery + '\'' +
                ", isolationLevel='" + isolationLevel + '\'' +
                ", readonly=" + readonly +
                ", identityName='" + identityName + '\'' +
                ", identity=" + identity +
                ", useConnectionPool=" + useConnectionPool +
                ", fetchSize=" + fetchSize +
                ", maxConnLifetimeMillis=" + maxConnLifetimeMillis +
                ", maxWaitMillis=" + maxWaitMillis +
                ", minIdle=" + minIdle +
                ", maxTotalConn=" + maxTotalConn +
                ", idleTimeout=" + idleTimeout +
                ", timezone=" + timezone +
                ", connectionProperties='" + connectionProperties + '\'' +
                '}';
    }
}
