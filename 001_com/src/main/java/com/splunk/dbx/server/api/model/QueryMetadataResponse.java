/*
 * Describes one column of a query result by its name, type name and numeric type code. It is a
 * plain value object with setters, field-by-field equality and a readable toString.
 */
package com.splunk.dbx.server.api.model;

import java.util.Objects;

public class QueryMetadataResponse {

    private String columnName;

    private String columnDataTypeName;

    private int columnDataType;

    /**
     * The protected no-argument constructor lets subclasses, or libraries that reach non-public
     * constructors, create an empty instance that is filled later through the setters.
     */
    protected QueryMetadataResponse() {
    }

    public QueryMetadataResponse(String columnName, String columnDataTypeName, int columnDataType) {
        this.columnName = columnName;
        this.columnDataTypeName = columnDataTypeName;
        this.columnDataType = columnDataType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnDataTypeName() {
        return columnDataTypeName;
    }

    public void setColumnDataTypeName(String columnDataTypeName) {
        this.columnDataTypeName = columnDataTypeName;
    }

    public int getColumnDataType() {
        return columnDataType;
    }

    public void setColumnDataType(int columnDataType) {
        this.columnDataType = columnDataType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueryMetadataResponse that = (QueryMetadataResponse) o;
        // Equal only when all three fields match, with null names compared through Objects.equals;
        // hashCode uses the same three fields.
        return columnDataType == that.columnDataType &&
            Objects.equals(columnName, that.columnName) &&
            Objects.equals(columnDataTypeName, that.columnDataTypeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, columnDataTypeName, columnDataType);
    }

    @Override
    public String toString() {
        // Labels the output QueryMetadata, not the class name.
        return "QueryMetadata{" + "columnName='" + columnName + '\'' + ", columnDataTypeName='" + columnDataTypeName
                + '\'' + ", columnDataType=" + columnDataType + '}';
    }
}
