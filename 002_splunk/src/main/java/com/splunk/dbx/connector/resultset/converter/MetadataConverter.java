/*
 * Builds a header from result set column names and hands it with the result set to CsvBuilder,
 * returning the CSV text under the single key "csv".
 */
package com.splunk.dbx.connector.resultset.converter;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.connector.csv.CsvBuilder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * convert ResultSet.metadata to string
 */
public final class MetadataConverter {

    public static Map<String, String> convert(ResultSet rs, Map<Integer, String> transforms
            , boolean capitalizeColumnName) throws SQLException, IOException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> header = getHeader(meta, transforms, capitalizeColumnName);
        CsvBuilder csv = new CsvBuilder().header(header).rows(rs);
        return ImmutableMap.of("csv", csv.csv());
    }

    private static List<String> getHeader(ResultSetMetaData meta, Map<Integer, String> transforms
            , boolean capitalizeColumnName) throws SQLException {
        int columnCount = meta.getColumnCount();
        List<String> header = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            String columnName = meta.getColumnName(i);
            // transforms is keyed by 1-based column index and replaces the name; capitalizing runs
            // afterwards, so with transforms {2: "amount"} and capitalize on, columns id and amt
            // give ["ID", "AMOUNT"]. toUpperCase uses the default locale.
            if (transforms != null && transforms.containsKey(i)) {
                columnName = transforms.get(i);
            }
            if (capitalizeColumnName) {
                columnName = columnName.toUpperCase();
            }
            header.add(columnName);
        }
        return header;
    }

}
