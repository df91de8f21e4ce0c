/*
 * Parses a CSV string with Excel rules and returns an iterator over its records, optionally
 * dropping the first record as a header.
 */
package com.splunk.dbx.connector.csv;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public final class CsvReader {
    private CsvReader() {
    }

    public static Iterator<CSVRecord> read(String csv) throws IOException {
        return read(csv, false);
    }

    public static Iterator<CSVRecord> read(String csv, boolean skipHeader) throws IOException {
        CSVParser parser = CSVFormat.EXCEL.parse(new StringReader(csv));
        Iterator<CSVRecord> it = parser.iterator();

        // Empty input has no first record, so nothing is skipped and an empty iterator is
        // returned.
        if (skipHeader && it.hasNext()) {
            it.next();
        }

        return it;
    }
}
