/*
 * Holds a database connection definition as exchanged in JSON. Jackson annotations map the
 * external names onto the fields, and Bean Validation constraints check the values. Lombok's @Data
 * supplies the accessors and equality. The hand-written getJdbcUrl carries the JSON rename, and
 * isValidJdbcUrlSettings adds a cross-field rule that is checked alongside the field constraints.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Strings;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.PropertiesDeserializer;
import com.splunk.dbx.model.validation.StanzaId;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import java.util.Properties;

import javax.validation.Valid;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class Connection {

    /**
     * This constraint is checked only when validation runs with the CreateChecks group, so
     * validation with just the default group skips it.
     */
    @StanzaId(groups = {CreateChecks.class})
    private String name;

    @NotBlank
    @JsonProperty("connection_type")
    private String connectionType;

    @JsonProperty("database")
    private String defaultDatabase;

    private String host;

    @Min(value = 0)
    private Integer port;

    @NotBlank
    @JsonProperty("identity")
    private String identityName;

    private String jdbcUrl;

    /**
     * Primitive booleans such as this one default to false when the JSON omits them, while the
     * Boolean fields below stay null.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean jdbcUseSSL;

    private String certificate;

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean readonly;

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private Boolean useConnectionPool;

    @Min(value = 0)
    @JsonProperty("fetch_size")
    private Integer fetchSize;

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private Boolean disabled;

    @JsonProperty("informixserver")
    private String informixServer;

    @JsonProperty("org")
    private String org;

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private Boolean localTimezoneConversionEnabled;

    @JsonProperty("eai:acl")
    @Valid
    private ACL acl;

    @JsonProperty("timezone")
    private String timezone;

    @JsonProperty("connection_properties")
    @JsonDeserialize(using = PropertiesDeserializer.class)
    private Properties connectionProperties;

    /**
     * Jackson exposes jdbcUrl under the JSON name customizedJdbcUrl rather than jdbcUrl.
     */
    @JsonProperty("customizedJdbcUrl")
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    // Either a custom JDBC URL or both host and port must be given
    @AssertTrue
    @JsonIgnore
    public boolean isValidJdbcUrlSettings() {
        // @JsonIgnore keeps this check out of the JSON. For example, an empty jdbcUrl with host
        // "db1" and a null port gives false, while a jdbcUrl of "jdbc:x" is accepted whatever host
        // and port hold.
        if (Strings.isNullOrEmpty(jdbcUrl)) {
            return !Strings.isNullOrEmpty(host) && port != null;
        }
        return true;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
