/*
 * Models one database input entry from the db_inputs config as a Jackson bean, with each field
 * mapped to a snake_case key through annotations on the field or its setter. Each field keeps its
 * initializer as the default when its key is absent. The connection and template objects are
 * marked ManyToOne against the connectionName and templateName fields, so JSON carries the names
 * while the objects are set through their setters. Rising-column, checkpoint and timestamp fields
 * serve the rising (advanced) mode, and getIndexTimeMode fills in a missing index-time mode from
 * the timestamp column fields.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.ManyToOne;
import com.splunk.dbx.model.converter.CheckpointDeserializer;
import com.splunk.dbx.model.converter.CheckpointSerializer;
import com.splunk.dbx.model.converter.InputTypeDeserializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

@ApiPath(baseUrl = "configs/conf-db_inputs", entityId = "{0}")
public class InputConf extends DotConfBase {
    /**
     * These are the initial values for the matching fields below; each is kept only when the
     * config gives no value for its key, since the setters assign without checks.
     */
    private static final int DEFAULT_FETCH_SIZE = 300;
    private static final int DEFAULT_BATCH_UPLOAD_SIZE = 1000;
    private static final int DEFAULT_MAX_ROWS = 0;
    private static final int DEFAULT_QUERY_TIMEOUT = 30;
    private static final String DEFAULT_INDEX = "default";

    // mandatory properties
    private String description;
    /**
     * This is built through InputMode.forValue, so "batch", "rising" and "advanced" are accepted
     * in any letter case, and any other text leaves the field null.
     */
    @JsonProperty("mode")
    private InputMode inputMode;
    private String connectionName;
    @ManyToOne(mappedBy = "connectionName")
    private ConnectionConf connection;
    /**
     * required = false marks the template link as optional, in line with templateName being listed
     * among the optional properties.
     */
    @ManyToOne(mappedBy = "templateName", required = false)
    private InputTemplateConf inputTemplateConf;
    @JsonProperty
    private String query;
    private int queryTimeout = DEFAULT_QUERY_TIMEOUT;
    private int maxRows = DEFAULT_MAX_ROWS;
    private int fetchSize = DEFAULT_FETCH_SIZE;
    private int batchUploadSize = DEFAULT_BATCH_UPLOAD_SIZE;
    /**
     * Bean Validation bounds are 1 to 104,857,600 (100 MiB), and the default is 10,485,760 (10
     * MiB); the bounds apply only when a validator checks the object, because the setter accepts
     * any int.
     */
    @Min(1)
    @Max(100 * 1024 * 1024)
    private int maxSingleCheckpointFileSize = 10 * 1024 * 1024;
    // for advanced mode
    @JsonProperty("tail_rising_column_name")
    private String risingColumnName;
    /**
     * A boxed Integer lets an unset position stay null, distinct from 0; getIndexTimeMode relies
     * on the same for the timestamp column position.
     */
    @JsonProperty("tail_rising_column_number")
    private Integer risingColumnPosition;
    @JsonProperty("checkpoint_key")
    private String checkpointKey;
    /**
     * Kept as a value plus a column type; conversion to and from its JSON key goes through the
     * custom checkpoint converters.
     */
    @JsonProperty("tail_rising_column_init_ckpt_value")
    @JsonDeserialize(using = CheckpointDeserializer.class)
    @JsonSerialize(using = CheckpointSerializer.class)
    private Checkpoint initCheckpoint;
    @JsonProperty("input_timestamp_column_name")
    private String inputTimestampColumnName;
    @JsonProperty("input_timestamp_column_number")
    private Integer inputTimestampColumnPosition;
    @JsonProperty("input_timestamp_format")
    private String inputTimestampFormat;
    /**
     * May stay null after deserialization; getIndexTimeMode then derives a value and stores it
     * here.
     */
    @JsonProperty("index_time_mode")
    private IndexTimeMode indexTimeMode;
    private QueryMode queryMode;
    private String queryCatalog;
    private String querySchema;
    private String queryTable;
    @JsonProperty
    private String interval;
    // optional properties
    private String templateName;
    private String index = DEFAULT_INDEX;
    private String source;
    private String sourceType;
    private String host;
    /**
     * Reuses the template's InputType enum, parsed by InputTypeDeserializer.
     */
    @JsonProperty("input_type")
    @JsonDeserialize(using = InputTypeDeserializer.class)
    private InputTemplateConf.InputType inputType;

    public InputTemplateConf.InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputTemplateConf.InputType inputType) {
        this.inputType = inputType;
    }

    public String getTemplateName() {
        return templateName;
    }

    @JsonProperty("template_name")
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @JsonIgnore
    public boolean isCreatedFromTemplate() {
        return templateName != null && templateName.length() > 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public String getConnectionName() {
        return connectionName;
    }

    /**
     * The connection key carries only the name; the ConnectionConf object is set separately with
     * setConnection.
     */
    @JsonProperty("connection")
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    @JsonIgnore
    public ConnectionConf getConnection() {
        return connection;
    }

    public void setConnection(ConnectionConf connection) {
        this.connection = connection;
    }

    @JsonIgnore
    public InputTemplateConf getInputTemplateConf() {
        return inputTemplateConf;
    }

    public void setInputTemplateConf(InputTemplateConf inputTemplateConf) {
        this.inputTemplateConf = inputTemplateConf;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    @JsonProperty("query_timeout")
    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public int getMaxRows() {
        return maxRows;
    }

    @JsonProperty("max_rows")
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    @JsonProperty("fetch_size")
    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getBatchUploadSize() {
        return batchUploadSize;
    }

    @JsonProperty("batch_upload_size")
    public void setBatchUploadSize(int size) {
        this.batchUploadSize = size;
    }

    @JsonProperty("max_single_checkpoint_file_size")
    public void setMaxSingleCheckpointFileSize(int maxSingleCheckpointFileSize) {
        this.maxSingleCheckpointFileSize = maxSingleCheckpointFileSize;
    }

    public int getMaxSingleCheckpointFileSize() {
        return maxSingleCheckpointFileSize;
    }

    public String getRisingColumnName() {
        return risingColumnName;
    }

    public void setRisingColumnName(String risingColumnName) {
        this.risingColumnName = risingColumnName;
    }

    public Integer getRisingColumnPosition() {
        return risingColumnPosition;
    }

    public void setRisingColumnPosition(Integer risingColumnPosition) {
        this.risingColumnPosition = risingColumnPosition;
    }

    public String getCheckpointKey() {
        return checkpointKey;
    }

    public void setCheckpointKey(String checkpointKey) {
        this.checkpointKey = checkpointKey;
    }

    public void setInitCheckpoint(Checkpoint ckpt) {
        this.initCheckpoint = ckpt;
    }

    /**
     * Builds a fresh Checkpoint on each call, replacing any earlier one rather than updating it; a
     * null value or type is stored as given.
     */
    public void setInitCheckpoint(String value, Integer columnType) {
        this.initCheckpoint = new Checkpoint();
        this.initCheckpoint.setValue(value);
        this.initCheckpoint.setColumnType(columnType);
    }

    public Checkpoint getInitCheckpoint() {
        return initCheckpoint;
    }

    public String getInputTimestampColumnName() {
        return inputTimestampColumnName;
    }

    public void setInputTimestampColumnName(String inputTimestampColumnName) {
        this.inputTimestampColumnName = inputTimestampColumnName;
    }

    public Integer getInputTimestampColumnPosition() {
        return inputTimestampColumnPosition;
    }

    public void setInputTimestampColumnPosition(Integer inputTimestampColumnPosition) {
        this.inputTimestampColumnPosition = inputTimestampColumnPosition;
    }

    public String getInputTimestampFormat() {
        return inputTimestampFormat;
    }

    public void setInputTimestampFormat(String inputTimestampFormat) {
        this.inputTimestampFormat = inputTimestampFormat;
    }

    /**
     * Defaults and stores the mode lazily. When none is set, a timestamp column position above 0
     * or any non-null timestamp column name gives dbColumn, and anything else gives current. For
     * example, position 0 with a null name gives current, while position 0 with name "ts" gives
     * dbColumn. The first call writes the field, and equals and hashCode read the field, so their
     * results can change after this call.
     */
    public IndexTimeMode getIndexTimeMode() {
        if (isIndexTimeModeEmpty()) {
            if ((this.inputTimestampColumnPosition != null && this.inputTimestampColumnPosition > 0) || this.inputTimestampColumnName != null)
                this.indexTimeMode = IndexTimeMode.dbColumn;
            else
                this.indexTimeMode = IndexTimeMode.current;
        }
        return indexTimeMode;
    }

    /**
     * Reads the stored field without the default that getIndexTimeMode writes, so callers can tell
     * whether a mode was given explicitly; this works only if it is called before
     * getIndexTimeMode.
     */
    @JsonIgnore
    public boolean isIndexTimeModeEmpty() {
        return indexTimeMode == null;
    }

    public void setIndexTimeMode(IndexTimeMode indexTimeMode) {
        this.indexTimeMode = indexTimeMode;
    }

    public QueryMode getQueryMode() {
        return queryMode;
    }

    @JsonProperty("ui_query_mode")
    public void setQueryMode(QueryMode queryMode) {
        this.queryMode = queryMode;
    }

    public String getQueryCatalog() {
        return queryCatalog;
    }

    @JsonProperty("ui_query_catalog")
    public void setQueryCatalog(String queryCatalog) {
        this.queryCatalog = queryCatalog;
    }

    public String getQuerySchema() {
        return querySchema;
    }

    @JsonProperty("ui_query_schema")
    public void setQuerySchema(String querySchema) {
        this.querySchema = querySchema;
    }

    public String getQueryTable() {
        return queryTable;
    }

    @JsonProperty("ui_query_table")
    public void setQueryTable(String queryTable) {
        this.queryTable = queryTable;
    }

    @JsonIgnore
    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSourceType() {
        return sourceType;
    }

    @JsonProperty("sourcetype")
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Only rising counts; because forValue maps "advanced" to rising, an input given as advanced
     * also returns true here.
     */
    @JsonIgnore
    public boolean isAdvancedMode() {
        return inputMode == InputMode.rising;
    }

    public enum InputMode {
        batch, rising;

        /**
         * Three keys for two constants, because "advanced" is an alias of rising; the capacity of
         * 3 matches the number of entries.
         */
        private static final Map<String, InputMode> namesMap = new HashMap<>(3);

        static {
            namesMap.put("batch", batch);
            namesMap.put("rising", rising);
            namesMap.put("advanced", rising);
        }

        /**
         * Jackson uses this to build the enum from a string. The value is lowercased with
         * StringUtils.lowerCase, which passes null through, and is then looked up in namesMap.
         * "Rising" and "ADVANCED" both give rising, while "" or unknown text gives null rather
         * than an exception.
         */
        @JsonCreator
        public static InputMode forValue(String value) {
            return namesMap.get(StringUtils.lowerCase(value));
        }
    }

    public enum IndexTimeMode {
        current, dbColumn
    }

    /**
     * Initial checkpoint for rising mode: the value stays a String whatever the column's type, and
     * columnType records the type as an Integer; either may be null.
     */
    public static class Checkpoint {
        private String value;
        private Integer columnType;

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setColumnType(Integer columnType) {
            this.columnType = columnType;
        }

        public Integer getColumnType() {
            return columnType;
        }
    }

    /**
     * Requires the exact same class and compares most fields, including the resolved connection
     * and template objects. checkpointKey, initCheckpoint, inputType and any state in DotConfBase
     * are not compared, so two inputs that differ only in checkpoint key are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InputConf inputConf = (InputConf) o;
        return queryTimeout == inputConf.queryTimeout &&
                maxRows == inputConf.maxRows &&
                fetchSize == inputConf.fetchSize &&
                batchUploadSize == inputConf.batchUploadSize &&
                Objects.equals(description, inputConf.description) &&
                inputMode == inputConf.inputMode &&
                Objects.equals(connectionName, inputConf.connectionName) &&
                Objects.equals(connection, inputConf.connection) &&
                Objects.equals(inputTemplateConf, inputConf.inputTemplateConf) &&
                Objects.equals(query, inputConf.query) &&
                maxSingleCheckpointFileSize == inputConf.maxSingleCheckpointFileSize &&
                Objects.equals(risingColumnName, inputConf.risingColumnName) &&
                Objects.equals(risingColumnPosition, inputConf.risingColumnPosition) &&
                Objects.equals(inputTimestampColumnName, inputConf.inputTimestampColumnName) &&
                Objects.equals(inputTimestampColumnPosition, inputConf.inputTimestampColumnPosition) &&
                Objects.equals(inputTimestampFormat, inputConf.inputTimestampFormat) &&
                indexTimeMode == inputConf.indexTimeMode &&
                queryMode == inputConf.queryMode &&
                Objects.equals(queryCatalog, inputConf.queryCatalog) &&
                Objects.equals(querySchema, inputConf.querySchema) &&
                Objects.equals(queryTable, inputConf.queryTable) &&
                Objects.equals(interval, inputConf.interval) &&
                Objects.equals(templateName, inputConf.templateName) &&
                Objects.equals(index, inputConf.index) &&
                Objects.equals(source, inputConf.source) &&
                Objects.equals(sourceType, inputConf.sourceType) &&
                Objects.equals(host, inputConf.host);
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hashes; both lists
     * must change together when a field is added.
     */
    @Override
    public int hashCode() {
        return Objects.hash(description, inputMode, connectionName, connection, inputTemplateConf, query, queryTimeout,
                maxRows, fetchSize, batchUploadSize, maxSingleCheckpointFileSize, risingColumnName, risingColumnPosition,
                inputTimestampColumnName,
                inputTimestampColumnPosition,
                inputTimestampFormat,
                indexTimeMode,
                queryMode,
                queryCatalog,
                querySchema,
                queryTable,
                interval,
                templateName,
                index,
                source,
                sourceType,
                host);
    }

    /**
     * Prints only a subset of fields, leaving out description, the connection and template
     * objects, queryTimeout, batchUploadSize and the checkpoint data, then appends DotConfBase's
     * own toString.
     */
    @Override
    public String toString() {
        return "InputConf{" +
                "inputMode=" + inputMode +
                ", connectionName='" + connectionName + '\'' +
                ", query='" + query + '\'' +
                ", maxRows=" + maxRows +
                ", fetchSize=" + fetchSize +
                ", risingColumnName=" + risingColumnName +
                ", risingColumnPosition=" + risingColumnPosition +
                ", inputTimestampColumnName=" + inputTimestampColumnName +
                ", inputTimestampColumnPosition=" + inputTimestampColumnPosition +
                ", interval='" + interval + '\'' +
                ", templateName='" + templateName + '\'' +
                ", index='" + index + '\'' +
                ", source='" + source + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", host='" + host + '\'' +
                "} " + super.toString();
    }
}
