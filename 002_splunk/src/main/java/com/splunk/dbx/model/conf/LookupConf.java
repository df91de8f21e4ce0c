/*
 * Jackson-mapped database lookup definition holding the SQL query, the connection name, and input
 * and output column mapping lists. Setters annotated with @JsonProperty bind the stored keys
 * (lookupSQL, connection, input_column_map, output_column_map), and the mapping lists go through
 * LookupMappingListSerializer and Deserializer. Two deprecated setters fill the lists from older
 * keys only while they are still unset. The connection object is linked through @ManyToOne on
 * connectionName and left out of the JSON. getInputFields, getOutputFields and getMapping build
 * views from the lists and throw NullPointerException if a list they read is null.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.exception.InvalidConfigurationException;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.ManyToOne;
import com.splunk.dbx.model.converter.LookupMappingListDeserializer;
import com.splunk.dbx.model.converter.LookupMappingListSerializer;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.NumericBooleanSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ApiPath(baseUrl = "configs/conf-db_lookups", entityId = "{0}")
public class LookupConf extends DotConfBase {
    private String description;

    @NotNull
    private String query;
    @NotNull
    private String connectionName;

    @ManyToOne(mappedBy = "connectionName")
    private ConnectionConf connection;

    @Valid
    private List<LookupMapping> inputColumnMappings;

    @Valid
    private List<LookupMapping> outputColumnMappings;

    @JsonProperty("ui_input_spl_search")
    private String uiInputSplSearch;
    @JsonProperty("ui_input_saved_search")
    private String uiInputSavedSearch;
    @JsonProperty("ui_use_saved_search")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    @JsonSerialize(using = NumericBooleanSerializer.class)
    private Boolean uiUseSavedSearch;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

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

    @JsonIgnore
    public ConnectionConf getConnection() {
        return connection;
    }

    public void setConnection(ConnectionConf connectionConf) {
        this.connection = connectionConf;
    }

    @JsonSerialize(using = LookupMappingListSerializer.class)
    public List<LookupMapping> getOutputColumnMappings() {
        return outputColumnMappings;
    }

    @JsonDeserialize(using = LookupMappingListDeserializer.class)
    @JsonProperty("output_column_map")
    public void setOutputColumnMappings(List<LookupMapping> outputColumnMappings) {
        this.outputColumnMappings = outputColumnMappings;
    }

    @JsonSerialize(using = LookupMappingListSerializer.class)
    public List<LookupMapping> getInputColumnMappings() {
        return inputColumnMappings;
    }

    @JsonDeserialize(using = LookupMappingListDeserializer.class)
    @JsonProperty("input_column_map")
    public void setInputColumnMappings(List<LookupMapping> inputColumnMappings) {
        this.inputColumnMappings = inputColumnMappings;
    }

    /**
     * The new output_column_map setter always overwrites, while this one only fills a null list,
     * so the new key wins whichever order the two keys arrive in.
     */
    @Deprecated
    @JsonDeserialize(using = LookupMappingListDeserializer.class)
    @JsonProperty("ui_column_output_map")
    public void setUIOutputColumnMappings(List<LookupMapping> outputColumnMappings) {
        if (this.outputColumnMappings == null) {
            setOutputColumnMappings(outputColumnMappings);
        }
    }

    /**
     * Same precedence as the output variant: input_column_map replaces anything set here, and this
     * setter is skipped once that key has been read.
     */
    @Deprecated
    @JsonDeserialize(using = LookupMappingListDeserializer.class)
    @JsonProperty("ui_field_column_map")
    public void setUIInputColumnMappings(List<LookupMapping> inputColumnMappings) {
        if (this.inputColumnMappings == null) {
            setInputColumnMappings(inputColumnMappings);
        }
    }

    /**
     * An input mapping with no output (null or empty) throws InvalidConfigurationException;
     * duplicates are dropped and first-seen order is kept, so mappings a->x and b->x yield [x].
     */
    @JsonIgnore
    public List<String> getInputFields() {
        return inputColumnMappings.stream()
                .map(mapping -> mapping.getOutputOptional().orElseThrow(InvalidConfigurationException::new))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns the input name of each output mapping in list order, keeping duplicates and ignoring
     * any output alias.
     */
    @JsonIgnore
    public List<String> getOutputFields() {
        return outputColumnMappings.stream()
                .map(LookupMapping::getInput)
                .collect(Collectors.toList());
    }

    public String getQuery() {
        return query;
    }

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

    /**
     * Combines both column mappings into one map.
     * Input mappings are added as output -> input, output mappings as input -> output;
     * a missing output falls back to the input name.
     * @return mapping
     */
    @JsonIgnore
    public Map<String, String> getMapping() {
        // A HashMap gives no ordering, and a later put on the same key replaces the earlier one,
        // so output mappings override input mappings that produce the same key.
        var mapping = new HashMap<String, String>();

        for (var mappingDefinition: inputColumnMappings) {
            var input = mappingDefinition.getInput();
            // The key is the output, or the input when the output is empty: {input "id", output
            // "user_id"} puts "user_id" -> "id", and {input "id"} puts "id" -> "id".
            mapping.put(mappingDefinition.getOutputOptional().orElse(input), input);
        }

        for (var mappingDefinition: outputColumnMappings) {
            var input = mappingDefinition.getInput();
            // The direction is reversed here: {input "name", output "full_name"} puts "name" ->
            // "full_name", and an empty output gives "name" -> "name".
            mapping.put(input, mappingDefinition.getOutputOptional().orElse(input));
        }

        return mapping;
    }
}
