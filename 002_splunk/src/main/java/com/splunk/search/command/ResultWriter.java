/*
 * Output channel for processors: they write parsed Records or raw string rows, a list of field
 * names and leveled messages through it. Being Flushable and Closeable, it lets callers push
 * buffered output and release the stream when done.
 */
package com.splunk.search.command;

import com.splunk.search.support.MessageLevel;
import com.splunk.search.support.Record;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.Collection;

public interface ResultWriter extends Flushable, Closeable {
    public void writeRecords(Iterable<Record> records)
            throws IOException;

    public void writeRecord(Record record)
            throws IOException;

    public void writeFieldNames(Collection<String> fieldNames)
            throws IOException;

    public void writeRawRecords(Iterable<String[]> rawRecords)
            throws IOException;

    public void writeRawRecord(String[] rawRecord)
            throws IOException;

    public void writeMessage(MessageLevel level, String messsageText)
            throws IOException;
}
