/*
 * Holds one database input as received over the API. Jackson fills the fields from JSON through
 * the setters, using the snake_case or camelCase keys named in @JsonProperty. Bean Validation then
 * checks the field constraints plus the two @ValidationMethod checks at the end. Constraints
 * tagged with CreateChecks run only when validation is asked for that group, and the rest run in
 * the default group. Lombok supplies the getters, and the hand-written getAcl and getCheckpoint
 * replace the generated ones. equals and hashCode cover the same set of fields, so equal objects
 * always hash alike.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.model.conf.QueryMode;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.validation.Interval;
import com.splunk.dbx.model.validation.StanzaId;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.ValidationMethod;

import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DbxInput {
    /**
     * Required in every validation, but the StanzaId format check runs only when validating with
     * the CreateChecks group.
     */
    @NotBlank
    @StanzaId(groups = CreateChecks.class)
    private String name;
    @Size(max = 1024)
    private String description;
    @JsonProperty("mode")
    @NotNull
    private InputConf.InputMode inputMode;
    @JsonProperty("connection")
    @NotEmpty
    private String connectionName;
    @NotEmpty
    private String query;
    @JsonProperty("max_rows")
    @Min(0)
    @Max(Integer.MAX_VALUE)
    private Integer maxRows;
    @JsonProperty("fetchSize")
    private Integer fetchSize;
    /**
     * When present it must be at least 1, so a batch size of 0 is rejected; null is allowed.
     */
    @JsonProperty("batch_upload_size")
    @Min(1)
    private Integer batchUploadSize;
    @JsonProperty("rising_column_name")
    private String risingColumnName;
    /**
     * A 1-based column position, so 0 is rejected. Null is allowed here, but isValidInputMode
     * needs this or the rising column name in rising mode.
     */
    @JsonProperty("rising_column_index")
    @Min(1)
    private Integer risingColumnPosition;
    @JsonProperty("timestamp_column_index")
    @Min(1)
    private Integer inputTimestampColumnPosition;
    @JsonProperty("timestamp_format")
    private String inputTimestampFormat;
    @JsonProperty("timestampType")
    @NotNull(groups = CreateChecks.class)
    private InputConf.IndexTimeMode indexTimeMode;
    @JsonProperty("ui_query_mode")
    private QueryMode queryMode;
    @JsonProperty("ui_query_catalog")
    private String queryCatalog;
    @JsonProperty("ui_query_schema")
    private String querySchema;
    @JsonProperty("ui_query_table")
    private String queryTable;
    private Integer queryTimeout;
    @Interval
    @NotBlank
    private String interval;
    @JsonProperty("template_name")
    private String templateName;
    /**
     * Read through NumericBooleanDeserializer instead of Jackson's default boolean handling. As a
     * primitive it stays false when the key is absent.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean disabled;
    private String index;
    private String source;
    @JsonProperty("sourcetype")
    @NotEmpty
    private String sourceType;
    private String host;
    /**
     * Declared as the concrete DefaultCheckpoint so Jackson knows what to build, while
     * getCheckpoint exposes it only as Checkpoint.
     */
    @JsonProperty("checkpoint")
    private DefaultCheckpoint checkpoint;
    @Setter
    @Valid
    private ACL acl;

    @JsonProperty("inputType")
    private InputTemplateConf.InputType inputType;

    /**
     * An explicit null becomes EVENT. If the JSON omits the key, Jackson never calls this setter
     * and the field stays null.
     */
    public void setInputType(InputTemplateConf.InputType inputType) {
        this.inputType = inputType == null ? InputTemplateConf.InputType.EVENT : inputType;
    }

    /**
     * Serialized under the key eai:acl rather than acl.
     */
    @JsonProperty("eai:acl")
    public ACL getAcl() {
        return acl;
    }

    /**
     * Returns the Checkpoint type, so callers do not depend on DefaultCheckpoint.
     */
    public Checkpoint getCheckpoint() {
        return checkpoint;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInputMode(InputConf.InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public void setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setBatchUploadSize(Integer batchUploadSize) {
        this.batchUploadSize = batchUploadSize;
    }

    public void setRisingColumnName(String risingColumnName) {
        this.risingColumnName = risingColumnName;
    }

    public void setRisingColumnPosition(Integer risingColumnPosition) {
        this.risingColumnPosition = risingColumnPosition;
    }

    public void setInputTimestampColumnPosition(Integer inputTimestampColumnPosition) {
        this.inputTimestampColumnPosition = inputTimestampColumnPosition;
    }

    public void setInputTimestampFormat(String inputTimestampFormat) {
        this.inputTimestampFormat = inputTimestampFormat;
    }

    public void setIndexTimeMode(InputConf.IndexTimeMode indexTimeMode) {
        this.indexTimeMode = indexTimeMode;
    }

    public void setQueryMode(QueryMode queryMode) {
        this.queryMode = queryMode;
    }

    public void setQueryCatalog(String queryCatalog) {
        this.queryCatalog = queryCatalog;
    }

    public void setQuerySchema(String querySchema) {
        this.querySchema = querySchema;
    }

    public void setQueryTable(String queryTable) {
        this.queryTable = queryTable;
    }

    public void setQueryTimeout(Integer queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setCheckpoint(DefaultCheckpoint checkpoint) {
        this.checkpoint = checkpoint;
    }

    @JsonIgnore
    @ValidationMethod(message = "rising mode but rising column is not specified")
    public boolean isValidInputMode() {
        return getInputMode() != InputConf.InputMode.rising || getRisingColumnPosition() != null || getRisingColumnName() != null;
    }

    @JsonIgnore
    @ValidationMethod(message = "invalid index time mode")
    public boolean isValidIndexTimeMode() {
        // A null mode fails here, so a missing timestampType is rejected even when validation runs
        // without the CreateChecks group.
        if (getIndexTimeMode() == null) {
            return false;
        }

        // Only dbColumn needs a timestamp column position. For example, dbColumn with
        // timestamp_column_index 3 passes, dbColumn with null fails, and any other mode passes
        // either way.
        return getIndexTimeMode() != InputConf.IndexTimeMode.dbColumn || inputTimestampColumnPosition != null;
    }

    /**
     * Each value is printed after its field name, most strings in single quotes; null fields
     * appear as null.
     */
    @Override
    public String toString() {
        return "DbxInput{name='" + name + "', description='" + description + "', inputMode=" + inputMode
                + ", connectionName='" + connectionName + "', query='" + query + "', maxRows=" + maxRows
                + ", fetchSize=" + fetchSize + ", batchUploadSize=" + batchUploadSize + ", risingColumnPosition="
                + risingColumnPosition + ", risingColumnName=" + risingColumnName + ", inputTimestampColumnPosition="
                + inputTimestampColumnPosition + ", inputTimestampFormat='" + inputTimestampFormat + "', indexTimeMode="
                + indexTimeMode + ", queryMode=" + queryMode + ", queryCatalog='" + queryCatalog + "', querySchema='"
                + querySchema + "', queryTable='" + queryTable + "', queryTimeout=" + queryTimeout + ", interval='"
                + interval + "', templateName='" + templateName + "', disabled=" + disabled + ", index='" + index
                + "', source='" + source + "', sourceType='" + sourceType + "', host='" + host + "', checkpoint="
                + checkpoint + ", acl=" + acl + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly the same class, so a subclass instance never equals a DbxInput. Enums
        // compare by identity and the rest through Objects.equals, which treats two nulls as
        // equal.
        if (o != null && getClass() == o.getClass()) {
            DbxInput dbxInput = (DbxInput) o;
            return disabled == dbxInput.disabled && Objects.equals(name, dbxInput.name)
                    && Objects.equals(description, dbxInput.description) && inputMode == dbxInput.inputMode
                    && Objects.equals(connectionName, dbxInput.connectionName) && Objects.equals(query, dbxInput.query)
                    && Objects.equals(maxRows, dbxInput.maxRows) && Objects.equals(fetchSize, dbxInput.fetchSize)
                    && Objects.equals(batchUploadSize, dbxInput.batchUploadSize)
                    && Objects.equals(risingColumnPosition, dbxInput.risingColumnPosition)
                    && Objects.equals(risingColumnName, dbxInput.risingColumnName)
                    && Objects.equals(inputTimestampColumnPosition, dbxInput.inputTimestampColumnPosition)
                    && Objects.equals(inputTimestampFormat, dbxInput.inputTimestampFormat)
                    && indexTimeMode == dbxInput.indexTimeMode && queryMode == dbxInput.queryMode
                    && Objects.equals(queryCatalog, dbxInput.queryCatalog)
                    && Objects.equals(querySchema, dbxInput.querySchema)
                    && Objects.equals(queryTable, dbxInput.queryTable)
                    && Objects.equals(queryTimeout, dbxInput.queryTimeout)
                    && Objects.equals(interval, dbxInput.interval)
                    && Objects.equals(templateName, dbxInput.templateName) && Objects.equals(index, dbxInput.index)
                    && Objects.equals(source, dbxInput.source) && Objects.equals(sourceType, dbxInput.sourceType)
                    && Objects.equals(host, dbxInput.host) && Objects.equals(checkpoint, dbxInput.checkpoint)
                    && Objects.equals(acl, dbxInput.acl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. The value changes whenever a setter changes
        // one of them, so an instance held as a map key or set member must not be changed.
        return Objects.hash(name, description, inputMode, connectionName, query, maxRows, fetchSize, batchUploadSize,
                risingColumnPosition, risingColumnName, inputTimestampColumnPosition, inputTimestampFormat,
                indexTimeMode, queryMode, queryCatalog, querySchema, queryTable, queryTimeout, interval, templateName,
                disabled, index, source, sourceType, host, checkpoint, acl);
    }
}
