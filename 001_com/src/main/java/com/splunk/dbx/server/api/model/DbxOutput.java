/*
 * Holds one database output definition as exchanged in JSON. It carries the connection and table
 * name, search settings, scheduling, batching, upsert key, column mappings and ACL. Lombok
 * generates getters and setters for every field, and the explicit accessors below replace the
 * generated ones where a JSON name or deserializer differs. Bean validation checks the annotated
 * fields, and equals, hashCode and toString are written out by hand over chosen subsets of the
 * fields.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.Mapping;
import com.splunk.dbx.model.conf.TimeRange;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.TimeRangeSerializer;
import com.splunk.dbx.model.validation.Interval;
import com.splunk.dbx.model.validation.StanzaId;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DbxOutput {

    /**
     * Must be non-blank under default validation; the stanza id rule runs only when the
     * CreateChecks group is requested.
     */
    @NotBlank
    @StanzaId(groups = CreateChecks.class)
    private String name;

    @NotNull
    private String connectionName;

    @Interval
    private String interval;

    private boolean savedSearch;
    private String search;
    private String tableName;
    /**
     * Boxed, like batchSize below, so null marks a value the JSON did not supply, distinct from
     * zero.
     */
    private Integer queryTimeout;
    private Integer batchSize;
    private String uiQueryCatalog;
    private String uiQuerySchema;
    private String uiQueryTable;
    private String uniqueKey;

    private boolean usingUpsert;

    private boolean disabled;
    private boolean scheduled;
    private String query;

    /**
     * Written through TimeRangeSerializer; timeRange takes no part in equals, hashCode or
     * toString, and batchSize is likewise left out of all three.
     */
    @JsonSerialize(using = TimeRangeSerializer.class)
    private TimeRange timeRange;

    @Valid
    private ACL acl;

    private String description;

    @JsonProperty("mappings")
    private List<Mapping> mappings;

    /**
     * Overrides the Lombok setter so the connection name is read from the JSON key connection.
     */
    @JsonProperty("connection")
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Hand-written so the deserializer annotation can sit on the setter; savedSearch is read
     * through NumericBooleanDeserializer.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setSavedSearch(boolean savedSearch) {
        this.savedSearch = savedSearch;
    }

    /**
     * Overrides the Lombok getter so the ACL is written under the key eai:acl.
     */
    @JsonProperty("eai:acl")
    public ACL getAcl() {
        return acl;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbxOutput dbxOutput = (DbxOutput) o;
        // Primitive flags are compared first with ==, and the object fields after them with
        // null-tolerant Objects.equals.
        return savedSearch == dbxOutput.savedSearch &&
            usingUpsert == dbxOutput.usingUpsert &&
            disabled == dbxOutput.disabled &&
            scheduled == dbxOutput.scheduled &&
            Objects.equals(name, dbxOutput.name) &&
            Objects.equals(connectionName, dbxOutput.connectionName) &&
            Objects.equals(interval, dbxOutput.interval) &&
            Objects.equals(queryTimeout, dbxOutput.queryTimeout) &&
            Objects.equals(search, dbxOutput.search) &&
            Objects.equals(tableName, dbxOutput.tableName) &&
            Objects.equals(uiQueryCatalog, dbxOutput.uiQueryCatalog) &&
            Objects.equals(uiQuerySchema, dbxOutput.uiQuerySchema) &&
            Objects.equals(uiQueryTable, dbxOutput.uiQueryTable) &&
            Objects.equals(uniqueKey, dbxOutput.uniqueKey) &&
            Objects.equals(query, dbxOutput.query) &&
            Objects.equals(acl, dbxOutput.acl) &&
            Objects.equals(mappings, dbxOutput.mappings) &&
            Objects.equals(description, dbxOutput.description);
    }

    @Override
    public int hashCode() {

        return Objects
            .hash(name, connectionName, interval, savedSearch, search, tableName, queryTimeout, uiQueryCatalog,
                uiQuerySchema, uiQueryTable, uniqueKey, usingUpsert, disabled, scheduled, query, acl, mappings,
                description);
    }

    /**
     * Omits timeRange, batchSize, description and mappings, so logged output does not show them.
     */
    @Override
    public String toString() {
        return "DbxOutput{" +
            "name='" + name + '\'' +
            ", connectionName='" + connectionName + '\'' +
            ", interval='" + interval + '\'' +
            ", savedSearch=" + savedSearch +
            ", search='" + search + '\'' +
            ", tableName='" + tableName + '\'' +
            ", queryTimeout=" + queryTimeout +
            ", uiQueryCatalog='" + uiQueryCatalog + '\'' +
            ", uiQuerySchema='" + uiQuerySchema + '\'' +
            ", uiQueryTable='" + uiQueryTable + '\'' +
            ", uniqueKey='" + uniqueKey + '\'' +
            ", usingUpsert=" + usingUpsert +
            ", disabled=" + disabled +
            ", scheduled=" + scheduled +
            ", query='" + query + '\'' +
            ", acl='" + acl + '\'' +
            '}';
    }
}
