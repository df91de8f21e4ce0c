/*
 * Builds opencsv readers and writers that share one dialect, so empty and null fields keep their
 * difference across a write and a read.
 */
package com.splunk.search.command;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.Reader;
import java.io.Writer;

final class CsvDialect {
    /**
     * NUL as escape character turns off backslash escaping; with EMPTY_SEPARATORS an unquoted
     * empty field reads as null, while a quoted empty field stays an empty string.
     */
    private static final CSVParser CSV_PARSER = new CSVParserBuilder().withEscapeChar('\0')
                                                                          .withFieldAsNull(CSVReaderNullFieldIndicator
                                                                                               .EMPTY_SEPARATORS)
                                                                          .build();

    private CsvDialect() {}

    public static CSVReader createReader(Reader reader) {
        return new CSVReaderBuilder(reader).withCSVParser(CSV_PARSER).build();
    }

    public static CSVWriter createWriter(Writer writer) {
        // Quotes inside values are escaped by doubling, and lines end in CRLF.
        return new CSVWriter(writer, CSVWriter.DEFAULT_SEPARATOR, CSVWriter.DEFAULT_QUOTE_CHARACTER,
                             CSVWriter.DEFAULT_QUOTE_CHARACTER, "\r\n") {

            @Override
            protected boolean stringContainsSpecialCharacters(String line) {
                // Also quotes empty strings and any value containing a space, so an empty string
                // is written as "" and reads back as empty, not null.
                return super.stringContainsSpecialCharacters(line) || line.length() == 0 || line.indexOf(' ') >= 0;
            }
        };
    }

}
