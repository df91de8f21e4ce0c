/*
 * Holds one database lookup definition as exchanged in JSON. It carries the lookup's name, SQL,
 * connection, key and output column mappings, enabled flag, ACL and the search settings the UI
 * keeps. Jackson fills it through the fields and setters, and several JSON keys differ from the
 * Java names. Bean validation checks the annotated fields, and equals, hashCode and toString give
 * value behaviour over most fields. Unknown JSON properties are ignored, so extra keys in a
 * request do not fail deserialization.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.LookupMapping;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.validation.StanzaId;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DbxLookup {
    /**
     * Must contain a non-whitespace character under default validation; the stanza id rule runs
     * only when validation is asked for the CreateChecks group, so a pass without that group skips
     * it.
     */
    @NotBlank
    @StanzaId(groups = CreateChecks.class)
    private String name;
    /**
     * Null passes, since the size limit applies only to a present value; description takes no part
     * in equals, hashCode or toString, so two lookups differing only here compare equal.
     */
    @Size(max = 1024)
    private String description;
    @NotNull
    private String query;
    @NotNull
    private String connectionName;
    @Valid
    @JsonProperty("keyMappings")
    private List<LookupMapping> inputColumnMappings;
    @Valid
    @JsonProperty("outputMappings")
    private List<LookupMapping> outputColumnMappings;
    /**
     * Primitive, so it defaults to false when the JSON omits it.
     */
    private boolean disabled;
    @JsonProperty("uiSPLSearch")
    private String uiInputSplSearch;
    @JsonProperty("uiSavedSearch")
    private String uiInputSavedSearch;
    /**
     * Boxed, so an absent value stays null rather than false; incoming values go through
     * NumericBooleanDeserializer instead of Jackson's default boolean handling.
     */
    @JsonProperty("uiUseSavedSearch")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private Boolean uiUseSavedSearch;
    @Valid
    private ACL acl;

    public String getUiInputSplSearch() {
        return uiInputSplSearch;
    }

    public void setUiInputSplSearch(String uiInputSplSearch) {
        this.uiInputSplSearch = uiInputSplSearch;
    }

    public String getUiInputSavedSearch() {
        return uiInputSavedSearch;
    }

    public void setUiInputSavedSearch(String uiInputSavedSearch) {
        this.uiInputSavedSearch = uiInputSavedSearch;
    }

    public Boolean getUiUseSavedSearch() {
        return uiUseSavedSearch;
    }

    public void setUiUseSavedSearch(Boolean uiUseSavedSearch) {
        this.uiUseSavedSearch = uiUseSavedSearch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The query arrives under the JSON key lookupSQL rather than query.
     */
    @JsonProperty("lookupSQL")
    public void setQuery(String query) {
        this.query = query;
    }

    public String getConnectionName() {
        return connectionName;
    }

    @JsonProperty("connection")
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public List<LookupMapping> getInputColumnMappings() {
        return inputColumnMappings;
    }

    public void setInputColumnMappings(List<LookupMapping> inputColumnMappings) {
        this.inputColumnMappings = inputColumnMappings;
    }

    public List<LookupMapping> getOutputColumnMappings() {
        return outputColumnMappings;
    }

    public void setOutputColumnMappings(List<LookupMapping> outputColumnMappings) {
        this.outputColumnMappings = outputColumnMappings;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * The ACL is written under the key eai:acl.
     */
    @JsonProperty("eai:acl")
    public ACL getAcl() {
        return acl;
    }

    public void setAcl(ACL acl) {
        this.acl = acl;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbxLookup dbxLookup = (DbxLookup) o;
        // Compares every field except description, using null-tolerant Objects.equals for the
        // object fields.
        return disabled == dbxLookup.disabled &&
            uiUseSavedSearch == dbxLookup.uiUseSavedSearch &&
            Objects.equals(name, dbxLookup.name) &&
            Objects.equals(query, dbxLookup.query) &&
            Objects.equals(connectionName, dbxLookup.connectionName) &&
            Objects.equals(inputColumnMappings, dbxLookup.inputColumnMappings) &&
            Objects.equals(outputColumnMappings, dbxLookup.outputColumnMappings) &&
            Objects.equals(acl, dbxLookup.acl) &&
            Objects.equals(uiInputSplSearch, dbxLookup.uiInputSplSearch) &&
            Objects.equals(uiInputSavedSearch, dbxLookup.uiInputSavedSearch);
    }

    @Override
    public int hashCode() {

        // Hashes the same fields equals compares, so equal lookups hash alike, as hash-based
        // collections need.
        return Objects
            .hash(name, query, connectionName, inputColumnMappings, outputColumnMappings, disabled, acl,
                uiUseSavedSearch, uiInputSplSearch, uiInputSavedSearch);
    }

    @Override
    public String toString() {
        return "DbxLookup{" +
            "name='" + name + '\'' +
            ", query='" + query + '\'' +
            ", connectionName='" + connectionName + '\'' +
            ", inputColumnMappings=" + inputColumnMappings +
            ", outputColumnMappings=" + outputColumnMappings +
            ", disabled=" + disabled +
            ", uiInputSplSearch=" + uiInputSplSearch +
            ", uiInputSavedSearch=" + uiInputSavedSearch +
            ", uiUseSavedSearch=" + uiUseSavedSearch +
            ", acl=" + acl +
            '}';
    }
}
