/*
 * Models one database output entry stored under the configs/conf-db_outputs REST path, with the
 * entity id filled into the {0} placeholder. Jackson maps the snake_case keys onto these fields
 * through annotations on fields and on setters. Flags and the mapping list are converted by the
 * custom converter classes. Two derived checks tie fields together: a scheduled output needs an
 * interval, and upsert needs a unique key. equals and hashCode use the same full set of fields, so
 * the two stay consistent.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.ManyToOne;
import com.splunk.dbx.model.converter.MappingListDeserializer;
import com.splunk.dbx.model.converter.MappingListSerializer;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.NumericBooleanSerializer;
import com.splunk.dbx.model.validation.Interval;

import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

@ApiPath(baseUrl = "configs/conf-db_outputs", entityId = "{0}")
public class OutputConf extends DotConfBase {

    /**
     * Required by bean validation. The connection field below is mapped by this value, and
     * incoming JSON fills it through the setter annotated with the key "connection".
     */
    @NotNull
    private String connectionName;

    /**
     * Has no setter here, and JsonIgnore on its getter keeps it out of JSON in both directions. It
     * still takes part in equals and hashCode, so two entries with the same connection name but
     * different resolved connections are not equal.
     */
    @ManyToOne(mappedBy = "connectionName")
    private ConnectionConf connection;

    /**
     * Travels under the key customized_mappings as one string. MappingListDeserializer splits it
     * on commas into name:name or name:name:number entries.
     */
    @JsonProperty("customized_mappings")
    private List<Mapping> mappings;

    /**
     * Checked by the Interval constraint. It also decides isScheduled when scheduled is unset, and
     * it must be non-empty for isSchedulingValid to pass once the output is scheduled.
     */
    @Interval
    private String interval;

    private boolean savedSearch;

    private String search;

    private String tableName;

    @JsonProperty("time_out")
    private Integer timeout;

    /**
     * Defaults to 30 when the JSON omits query_timeout; the other two timeouts stay null instead.
     */
    @JsonProperty("query_timeout")
    private Integer queryTimeout = 30;

    @JsonProperty("search_timeout")
    private Integer searchTimeout;

    /**
     * Named ui_mappings on the getter rather than the setter.
     */
    private String uiMappings;

    private String uiQueryCatalog;

    private String uiQuerySchema;

    private String uiQueryTable;

    private String uniqueKey;

    /**
     * A Boolean, not a boolean, so null can mean "never stated". In that case isScheduled falls
     * back to whether interval is set. The setter takes a primitive, so once set the value can
     * never return to null.
     */
    @JsonProperty
    @JsonSerialize(using = NumericBooleanSerializer.class)
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private Boolean scheduled;

    @JsonProperty("query_earliest_time")
    private String queryEarliestTime;

    @JsonProperty("query_latest_time")
    private String queryLatestTime;

    /**
     * Read from using_upsert by the annotated setter. When true, isUpsertValid requires a
     * non-empty unique key.
     */
    private boolean usingUpsert;

    /**
     * These defaults of 0, 2 and 300 apply only when the incoming JSON leaves the keys out.
     */
    @JsonProperty("batch_size")
    private Integer batchSize = 0;
    @JsonProperty("retry_attempts")
    private Integer retryAttempts = 2;
    @JsonProperty("retry_delay")
    private Integer retryDelay = 300;
    private String description;

    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getConnectionName() {
        return connectionName;
    }

    /**
     * The incoming key is "connection", not "connectionName".
     */
    @JsonProperty("connection")
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    @JsonIgnore
    public ConnectionConf getConnection() {
        return connection;
    }

    /**
     * Emits the list through MappingListSerializer, and the setter below reads it back with
     * MappingListDeserializer.
     */
    @JsonSerialize(using = MappingListSerializer.class)
    public List<Mapping> getMappings() {
        return mappings;
    }
    @JsonDeserialize(using = MappingListDeserializer.class)
    public void setMappings(List<Mapping> mappings) {
        this.mappings = mappings;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public boolean isSavedSearch() {
        return savedSearch;
    }

    /**
     * Reads is_saved_search through the numeric boolean converters into the primitive field.
     */
    @JsonProperty("is_saved_search")
    @JsonSerialize(using = NumericBooleanSerializer.class)
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setSavedSearch(boolean savedSearch) {
        this.savedSearch = savedSearch;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getTableName() {
        return tableName;
    }

    @JsonProperty("table_name")
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(Integer queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public Integer getSearchTimeout() {
        return searchTimeout;
    }

    public void setSearchTimeout(Integer searchTimeout) {
        this.searchTimeout = searchTimeout;
    }

    @JsonProperty("ui_mappings")
    public String getUiMappings() {
        return uiMappings;
    }

    public void setUiMappings(String uiMappings) {
        this.uiMappings = uiMappings;
    }

    public String getUiQueryCatalog() {
        return uiQueryCatalog;
    }

    @JsonProperty("ui_query_catalog")
    public void setUiQueryCatalog(String uiQueryCatalog) {
        this.uiQueryCatalog = uiQueryCatalog;
    }

    public String getUiQuerySchema() {
        return uiQuerySchema;
    }

    @JsonProperty("ui_query_schema")
    public void setUiQuerySchema(String uiQuerySchema) {
        this.uiQuerySchema = uiQuerySchema;
    }

    public String getUiQueryTable() {
        return uiQueryTable;
    }

    @JsonProperty("ui_query_table")
    public void setUiQueryTable(String uiQueryTable) {
        this.uiQueryTable = uiQueryTable;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    @JsonProperty("unique_key")
    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public boolean isUsingUpsert() {
        return usingUpsert;
    }

    public String getQueryEarliestTime() {
        return queryEarliestTime;
    }

    public void setQueryEarliestTime(String queryEarliestTime) {
        this.queryEarliestTime = queryEarliestTime;
    }

    public String getQueryLatestTime() {
        return queryLatestTime;
    }

    public void setQueryLatestTime(String queryLatestTime) {
        this.queryLatestTime = queryLatestTime;
    }

    @JsonProperty("using_upsert")
    @JsonSerialize(using = NumericBooleanSerializer.class)
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setUsingUpsert(boolean usingUpsert) {
        this.usingUpsert = usingUpsert;
    }

    /**
     * True unless upsert is on and the unique key is null or empty. For example, usingUpsert=true
     * with uniqueKey="" gives false, and usingUpsert=false passes whatever the key holds.
     * JsonIgnore keeps this derived value out of JSON.
     */
    @Valid
    @JsonIgnore
    public boolean isUpsertValid() {
        return !this.isUsingUpsert() || !StringUtils.isEmpty(this.getUniqueKey());
    }

    /**
     * Uses isScheduled rather than the raw field. So when scheduled is null, isScheduled already
     * equals "interval non-empty" and the check always passes. Only an explicit scheduled=true
     * with a null or empty interval fails.
     */
    @Valid
    @JsonIgnore
    public boolean isSchedulingValid() {
        return !this.isScheduled() || !StringUtils.isEmpty(interval);
    }

    /**
     * Example: scheduled null with interval "" gives false; scheduled null with any non-empty
     * interval gives true; an explicit value always wins.
     */
    @JsonIgnore
    public boolean isScheduled() {
        if (scheduled == null) {
            return StringUtils.isNotEmpty(interval);
        }
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public Integer getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(Integer retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public Integer getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(Integer retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * The getClass comparison means an instance never equals a subclass instance. Boxed fields
     * compare through Objects.equals, so two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OutputConf that = (OutputConf) o;
        return savedSearch == that.savedSearch &&
                usingUpsert == that.usingUpsert &&
                Objects.equals(scheduled, that.scheduled) &&
                Objects.equals(connectionName, that.connectionName) &&
                Objects.equals(connection, that.connection) &&
                Objects.equals(mappings, that.mappings) &&
                Objects.equals(interval, that.interval) &&
                Objects.equals(search, that.search) &&
                Objects.equals(tableName, that.tableName) &&
                Objects.equals(timeout, that.timeout) &&
                Objects.equals(queryTimeout, that.queryTimeout) &&
                Objects.equals(searchTimeout, that.searchTimeout) &&
                Objects.equals(uiMappings, that.uiMappings) &&
                Objects.equals(uiQueryCatalog, that.uiQueryCatalog) &&
                Objects.equals(uiQuerySchema, that.uiQuerySchema) &&
                Objects.equals(uiQueryTable, that.uiQueryTable) &&
                Objects.equals(uniqueKey, that.uniqueKey) &&
                Objects.equals(queryEarliestTime, that.queryEarliestTime) &&
                Objects.equals(queryLatestTime, that.queryLatestTime) &&
                Objects.equals(description, that.description) &&
                Objects.equals(batchSize, that.batchSize) &&
                Objects.equals(retryAttempts, that.retryAttempts) &&
                Objects.equals(retryDelay, that.retryDelay);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionName, connection, mappings, interval, scheduled, savedSearch, search, tableName, timeout, queryTimeout, searchTimeout, uiMappings, uiQueryCatalog, uiQuerySchema, uiQueryTable, uniqueKey, queryEarliestTime, queryLatestTime, usingUpsert, description, batchSize, retryAttempts, retryDelay);
    }
}
