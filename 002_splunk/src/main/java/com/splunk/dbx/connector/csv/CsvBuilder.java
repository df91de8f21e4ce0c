/*
 * Builds CSV text in memory: header and row calls print records through a Commons CSV printer into
 * a StringBuilder, and csv() returns everything printed so far. I/O errors while printing are
 * logged and swallowed, so a failed record is simply absent from the text.
 */
package com.splunk.dbx.connector.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CsvBuilder {

    private static final Logger logger = LoggerFactory.getLogger(CsvBuilder.class);
    /**
     * Excel quoting rules, but each record ends with a bare newline rather than CRLF.
     */
    private static final CSVFormat format = CSVFormat.EXCEL.withRecordSeparator('\n');

    private final StringBuilder buffer = new StringBuilder();
    private final CSVPrinter csv;

    public CsvBuilder() throws IOException {
        this(false);
    }

    /**
     * csv can be built without header.
     */
    public CsvBuilder(boolean skipHeader) throws IOException {
        this.csv = new CSVPrinter(buffer, format.withSkipHeaderRecord(skipHeader));
    }

    /**
     * Only this overload returns the builder for chaining; the array overload returns nothing.
     */
    public CsvBuilder header(Iterable<String> header) {
        return addRow(header);
    }

    public void header(String[] header) {
        addRow(header);
    }

    public void row(Iterable<String> row) {
        addRow(row);
    }

    public void row(String[] row) {
        addRow(row);
    }

    private CsvBuilder addRow(String[] row) {
        try {
            // The cast spreads the array as the varargs values; without it the whole array would
            // become a single field.
            csv.printRecord((Object[]) row);
        } catch (IOException e) {
            logger.error("action=failed_to_add_csv_row", e);
        }

        return this;
    }

    private CsvBuilder addRow(Iterable<String> row) {
        try {
            csv.printRecord(row);
        } catch (IOException e) {
            logger.error("action=failed_to_add_csv_row", e);
        }

        return this;
    }

    public CsvBuilder rows(ResultSet resultSet) throws SQLException {
        try {
            // Writes each remaining row of the cursor as one record. An SQLException from reading
            // propagates, unlike I/O errors.
            csv.printRecords(resultSet);
        } catch (IOException e) {
            logger.error("action=failed_to_add_csv_rows", e);
        }

        return this;
    }

    public String csv() {
        return buffer.toString();
    }
}
