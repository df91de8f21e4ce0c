/*
 * Reads JDBC result-set metadata to find a checkpoint column's SQL type, to produce unique field
 * names and to locate binary columns. Most lookups go through getMetaData, which snapshots every
 * column as a four-string row of 1-based index, table name, column label and type code, so callers
 * pick fields by position. A separate static check opens a connector, fetches a query's metadata
 * and reports whether any column labels repeat.
 */
package com.splunk.dbx.server.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.model.conf.ConnectionConf;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class ResultSetMetaDataUtil {

    private final ResultSetMetaData resultSetMetaData;

    /**
     * java.sql.Types: LONGVARBINARY -4, VARBINARY -3
     */
    private static final Set<Integer> binaryTypes = ImmutableSet.of(Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY);

    public ResultSetMetaDataUtil(ResultSetMetaData resultSetMetaData) {
        this.resultSetMetaData = resultSetMetaData;
    }

    /**
     * columnIndex is 1-based as in JDBC; e.g. index 2 reads row 1 and parses its type string back
     * to an Integer. An index of 0 or beyond the column count throws IndexOutOfBoundsException.
     */
    public Integer getCheckpointColumnType(Integer columnIndex) throws SQLException {
        if (columnIndex == null) {
            return null;
        }

        List<List<String>> meta = this.getMetaData();
        return Integer.valueOf(meta.get(columnIndex - 1).get(3));
    }

    public Integer getCheckpointColumnType(String checkpointColumnName) throws SQLException {
        if (checkpointColumnName == null) {
            return null;
        }

        // Matches the label exactly and case-sensitively and returns the first matching column's
        // type when labels repeat; returns null if no label matches.
        List<List<String>> meta = this.getMetaData();
        for (List<String> col : meta) {
            if ((col.get(2)).equals(checkpointColumnName)) {
                return Integer.valueOf(col.get(3));
            }
        }
        return null;

    }

    public Integer getCheckpointColumnType(Integer columnIndex, String checkpointColumnName) throws SQLException {
        // The name takes precedence; the index is used only when the name is null or matches no
        // column.
        Integer type = getCheckpointColumnType(checkpointColumnName);
        if (type != null) return type;
        return getCheckpointColumnType(columnIndex);
    }

    /**
     * column alias
     *
     * @return fieldNames
     * @throws SQLException sql exception
     */
    public List<String> getRenamedFieldNames() throws SQLException {
        int columnLabelIndex = 2;
        // Position 2 of each metadata row is the column label, with null labels already turned
        // into empty strings.
        return renameDuplicatedColumns(getMetaData().stream().map(c -> c.get(columnLabelIndex)).collect(Collectors.toList()));
    }

    public Set<Integer> getBinaryColumnIndexes() throws SQLException {
        Set<Integer> binaryColumns = new HashSet<>();

        for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
            int type = resultSetMetaData.getColumnType(i);
            for (int binaryType : binaryTypes) {
                if (type == binaryType) {
                    // Stored 0-based, unlike the 1-based JDBC index, e.g. a BLOB in JDBC column 3
                    // is reported as 2.
                    binaryColumns.add(i - 1);
                }
            }
        }
        return binaryColumns;
    }

    private List<List<String>> getMetaData() throws SQLException {
        List<List<String>> metadata = new ArrayList<>();
        for (int i = 1; i <= resultSetMetaData.getColumnCount(); ++i) {
            // Null table names and labels become empty strings, so later equals calls and map
            // lookups never meet null.
            metadata.add(Arrays.asList(String.valueOf(i), Strings.nullToEmpty(resultSetMetaData.getTableName(i)), Strings.nullToEmpty(resultSetMetaData.getColumnLabel(i)), String.valueOf(resultSetMetaData.getColumnType(i))));
        }
        return metadata;
    }

    @VisibleForTesting
    static List<String> renameDuplicatedColumns(List<String> fieldNames) {
        ArrayList<String> newFieldNames = new ArrayList<>();
        Map<String, Integer> travelled = new TreeMap<>();
        for (String field : fieldNames) {
            if (!travelled.containsKey(field)) {
                travelled.put(field, 1);
                newFieldNames.add(field);
            } else {
                int count = travelled.get(field) + 1;
                travelled.put(field, count);
                newFieldNames.add(String.format("%s_DUPLICATED_COLUMN_%d", field, count));
            }
        }
        return newFieldNames;
    }

    public static boolean isTableHavingSameNameColumns(ConnectorFactory connectorFactory, ConnectionConf connectionConf, String queryStatement, String dbxQueryTimeout) {
        try (JdbcConnector connector = connectorFactory.create(connectionConf)) {
            ResultSetMetaData resultSetMetaData = connector.getQueryMetadata(queryStatement, dbxQueryTimeout);

            // Null metadata is treated as having no duplicate columns.
            if (null == resultSetMetaData) return false;

            Set<String> nameSet = new HashSet<>();
            int count = resultSetMetaData.getColumnCount();
            for (int i = 0; i < count; ++i) {
                nameSet.add(resultSetMetaData.getColumnLabel(i + 1));
            }

            // Any repeated label leaves the set smaller than the column count, e.g. labels a, b, a
            // give 2 < 3 and so true; labels are compared exactly and case-sensitively.
            return nameSet.size() < count;
        } catch (Exception e) {
            // Any failure, including a SQLException or one thrown while closing the connector, is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
