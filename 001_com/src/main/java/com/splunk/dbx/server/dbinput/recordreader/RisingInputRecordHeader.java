/*
 * Extends the Easy Batch Header with one immutable string, built either from an explicit number,
 * source and date or from an existing header.
 */
package com.splunk.dbx.server.dbinput.recordreader;

import java.util.Date;

import org.easybatch.core.record.Header;

/**
 * Record header that also carries the rising column value of the record
 */
public class RisingInputRecordHeader extends Header {
    private final String risingColumnValue;

    public RisingInputRecordHeader(Long number, String source, Date creationDate, String risingColumnValue) {
        super(number, source, creationDate);
        this.risingColumnValue = risingColumnValue;
    }

    /**
     * Copies the number, source and creation date from the given header, so the result differs
     * only by the added value.
     */
    public RisingInputRecordHeader(Header header, String risingColumnValue) {
        this(header.getNumber(), header.getSource(), header.getCreationDate(), risingColumnValue);
    }


    public String getRisingColumnValue() {
        return risingColumnValue;
    }

    @Override
    public String toString() {
        // Prints the rising value first, followed by the base header's own string.
        return "RisingInputRecordHeader{" +
                "risingColumnValue='" + risingColumnValue + '\'' +
                "} " + super.toString();
    }
}
