/*
 * Holds one column description that Jackson reads from JSON. Each setter is bound to an upper-case
 * key, such as TABLE_NAME, with write-only access, so those keys feed deserialization. Each getter
 * is marked read-only, so its value takes part only in serialization. The key set matches the
 * column labels of JDBC DatabaseMetaData.getColumns except BUFFER_LENGTH. Numeric fields are
 * primitives, so a missing key leaves 0, while a missing text key leaves null.
 */
package com.splunk.dbx.connector.resultset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys with no bound setter, such as BUFFER_LENGTH, are skipped instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnMetadata {
    /**
     * Text fields keep whatever string arrives, untrimmed and unchecked; an absent key or a JSON
     * null leaves them null.
     */
    private String tableCat;
    private String tableSchem;
    private String tableName;
    private String columnName;
    /**
     * This is a primitive int: under Jackson's default settings a JSON null is stored as 0, the
     * same as an absent key, so 0 cannot tell a real zero from no value.
     */
    private int dataType;
    private String typeName;
    /**
     * The size, digit and radix fields share the same 0 default and accept any int, including
     * negatives.
     */
    private int columnSize;
    private int decimalDigits;
    private int numPrecRadix;
    /**
     * nullable and isNullable are filled from separate keys, NULLABLE and IS_NULLABLE; neither is
     * derived from or checked against the other.
     */
    private int nullable;
    private String remarks;
    private String columnDef;
    private int sqlDataType;
    private int sqlDatetimeSub;
    private int charOctetLength;
    /**
     * There is no range check: an ordinal position of 0 or below is stored as given.
     */
    private int ordinalPosition;
    private String isNullable;
    private String scopeCatalog;
    private String scopeSchema;
    private String scopeTable;
    /**
     * This is a short field: a JSON number outside -32768 to 32767 makes Jackson fail rather than
     * truncate.
     */
    private short sourceDataType;
    /**
     * Kept as text and not parsed to a boolean, so values such as YES, NO or an empty string come
     * back exactly as read.
     */
    private String isAutoIncrement;
    private String isGeneratedColumn;

    /**
     * The same pairing of a read-only getter and a write-only setter repeats for every field
     * below.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getTableCat() {
        return tableCat;
    }

    /**
     * Jackson matches keys case-sensitively by default, so a key written as table_cat binds
     * nothing and, through ignoreUnknown, is dropped silently.
     */
    @JsonProperty(value = "TABLE_CAT", access = JsonProperty.Access.WRITE_ONLY)
    public void setTableCat(String tableCat) {
        this.tableCat = tableCat;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getTableSchem() {
        return tableSchem;
    }

    @JsonProperty(value = "TABLE_SCHEM", access = JsonProperty.Access.WRITE_ONLY)
    public void setTableSchem(String tableSchem) {
        this.tableSchem = tableSchem;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getTableName() {
        return tableName;
    }

    @JsonProperty(value = "TABLE_NAME", access = JsonProperty.Access.WRITE_ONLY)
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getColumnName() {
        return columnName;
    }

    @JsonProperty(value = "COLUMN_NAME", access = JsonProperty.Access.WRITE_ONLY)
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getDataType() {
        return dataType;
    }

    /**
     * DATA_TYPE arrives as a number and is stored without being checked against the java.sql.Types
     * constants.
     */
    @JsonProperty(value = "DATA_TYPE", access = JsonProperty.Access.WRITE_ONLY)
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getTypeName() {
        return typeName;
    }

    @JsonProperty(value = "TYPE_NAME", access = JsonProperty.Access.WRITE_ONLY)
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getColumnSize() {
        return columnSize;
    }

    /**
     * COLUMN_SIZE is stored as given; this class does not interpret its meaning.
     */
    @JsonProperty(value = "COLUMN_SIZE", access = JsonProperty.Access.WRITE_ONLY)
    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getDecimalDigits() {
        return decimalDigits;
    }

    @JsonProperty(value = "DECIMAL_DIGITS", access = JsonProperty.Access.WRITE_ONLY)
    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getNumPrecRadix() {
        return numPrecRadix;
    }

    @JsonProperty(value = "NUM_PREC_RADIX", access = JsonProperty.Access.WRITE_ONLY)
    public void setNumPrecRadix(int numPrecRadix) {
        this.numPrecRadix = numPrecRadix;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getNullable() {
        return nullable;
    }

    @JsonProperty(value = "NULLABLE", access = JsonProperty.Access.WRITE_ONLY)
    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getRemarks() {
        return remarks;
    }

    @JsonProperty(value = "REMARKS", access = JsonProperty.Access.WRITE_ONLY)
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getColumnDef() {
        return columnDef;
    }

    @JsonProperty(value = "COLUMN_DEF", access = JsonProperty.Access.WRITE_ONLY)
    public void setColumnDef(String columnDef) {
        this.columnDef = columnDef;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getSqlDataType() {
        return sqlDataType;
    }

    @JsonProperty(value = "SQL_DATA_TYPE", access = JsonProperty.Access.WRITE_ONLY)
    public void setSqlDataType(int sqlDataType) {
        this.sqlDataType = sqlDataType;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getSqlDatetimeSub() {
        return sqlDatetimeSub;
    }

    @JsonProperty(value = "SQL_DATETIME_SUB", access = JsonProperty.Access.WRITE_ONLY)
    public void setSqlDatetimeSub(int sqlDatetimeSub) {
        this.sqlDatetimeSub = sqlDatetimeSub;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getCharOctetLength() {
        return charOctetLength;
    }

    @JsonProperty(value = "CHAR_OCTET_LENGTH", access = JsonProperty.Access.WRITE_ONLY)
    public void setCharOctetLength(int charOctetLength) {
        this.charOctetLength = charOctetLength;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    @JsonProperty(value = "ORDINAL_POSITION", access = JsonProperty.Access.WRITE_ONLY)
    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getIsNullable() {
        return isNullable;
    }

    @JsonProperty(value = "IS_NULLABLE", access = JsonProperty.Access.WRITE_ONLY)
    public void setIsNullable(String isNullable) {
        this.isNullable = isNullable;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getScopeCatalog() {
        return scopeCatalog;
    }

    /**
     * SCOPE_CATALOG, SCOPE_SCHEMA and SCOPE_TABLE are independent strings: setting one does not
     * affect the others, and any of them may be null.
     */
    @JsonProperty(value = "SCOPE_CATALOG", access = JsonProperty.Access.WRITE_ONLY)
    public void setScopeCatalog(String scopeCatalog) {
        this.scopeCatalog = scopeCatalog;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getScopeSchema() {
        return scopeSchema;
    }

    @JsonProperty(value = "SCOPE_SCHEMA", access = JsonProperty.Access.WRITE_ONLY)
    public void setScopeSchema(String scopeSchema) {
        this.scopeSchema = scopeSchema;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getScopeTable() {
        return scopeTable;
    }

    @JsonProperty(value = "SCOPE_TABLE", access = JsonProperty.Access.WRITE_ONLY)
    public void setScopeTable(String scopeTable) {
        this.scopeTable = scopeTable;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public short getSourceDataType() {
        return sourceDataType;
    }

    @JsonProperty(value = "SOURCE_DATA_TYPE", access = JsonProperty.Access.WRITE_ONLY)
    public void setSourceDataType(short sourceDataType) {
        this.sourceDataType = sourceDataType;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getIsAutoIncrement() {
        return isAutoIncrement;
    }

    /**
     * IS_AUTOINCREMENT has no underscore inside AUTOINCREMENT, so only that exact spelling binds.
     */
    @JsonProperty(value = "IS_AUTOINCREMENT", access = JsonProperty.Access.WRITE_ONLY)
    public void setIsAutoIncrement(String isAutoIncrement) {
        this.isAutoIncrement = isAutoIncrement;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getIsGeneratedColumn() {
        return isGeneratedColumn;
    }

    /**
     * IS_GENERATEDCOLUMN likewise has no underscore between GENERATED and COLUMN, so only that
     * exact spelling binds.
     */
    @JsonProperty(value = "IS_GENERATEDCOLUMN", access = JsonProperty.Access.WRITE_ONLY)
    public void setIsGeneratedColumn(String isGeneratedColumn) {
        this.isGeneratedColumn = isGeneratedColumn;
    }
}
