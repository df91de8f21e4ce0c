/*
 * Holds an input template as received over the API: mode, query, rising and timestamp column
 * settings, interval, sourcetype and connection type. Lombok @Data generates the accessors,
 * equals, hashCode and toString, while the hand-written getAcl and setInputType replace the
 * generated ones. Validation combines the field constraints, a name format check only under
 * CreateChecks, and two @ValidationMethod checks.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.model.validation.Interval;
import com.splunk.dbx.model.validation.StanzaId;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.ValidationMethod;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class DbxInputTemplate {
    @NotBlank
    @StanzaId(groups = CreateChecks.class)
    private String name;
    private String description;
    @NotNull
    @JsonProperty("mode")
    private InputConf.InputMode inputMode;
    @NotEmpty
    private String query;
    @JsonProperty("rising_column_name")
    private String risingColumnName;
    /**
     * In rising mode, either this position or rising_column_name satisfies isValidInputMode.
     */
    @JsonProperty("rising_column_index")
    private Integer risingColumnIndex;
    @JsonProperty("timestamp_column_index")
    private Integer timestampColumnIndex;
    @JsonProperty("timestamp_format")
    private String timestampFormat;
    @NotNull
    @JsonProperty("timestampType")
    private InputConf.IndexTimeMode indexTimeMode;
    @NotEmpty
    @Interval
    private String interval;
    @NotEmpty
    @JsonProperty("sourcetype")
    private String sourceType;
    @Valid
    private ACL acl;
    @JsonProperty("inputType")
    private InputTemplateConf.InputType inputType;
    @JsonProperty("connection_type")
    private String connectionType;

    /**
     * Serialized under the key eai:acl rather than acl.
     */
    @JsonProperty("eai:acl")
    public ACL getAcl() {
        return acl;
    }

    /**
     * An explicit null becomes EVENT; an absent key leaves the field null.
     */
    public void setInputType(InputTemplateConf.InputType inputType) {
        this.inputType = inputType == null ? InputTemplateConf.InputType.EVENT : inputType;
    }

    @JsonIgnore
    @ValidationMethod(message = "rising mode but rising column is not specified")
    public boolean isValidInputMode() {
        return getInputMode() != InputConf.InputMode.rising || getRisingColumnIndex() != null || getRisingColumnName() != null;
    }

    @JsonIgnore
    @ValidationMethod(message = "using db column as index time but column position is not provided")
    public boolean isValidIndexTimeMode() {
        return getIndexTimeMode() != InputConf.IndexTimeMode.dbColumn || timestampColumnIndex != null;
    }
}
