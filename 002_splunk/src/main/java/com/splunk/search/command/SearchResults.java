/*
 * Supplies a processor's input either as Records or as tables of string-array rows.
 */
package com.splunk.search.command;

import com.splunk.search.support.Record;

import java.util.List;

public interface SearchResults {
    public Iterable<Record> getAsRecords();

    public Iterable<List<String[]>> getAsTables();
}
