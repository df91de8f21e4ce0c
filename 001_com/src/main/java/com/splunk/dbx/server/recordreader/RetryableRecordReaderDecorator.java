package com.splunk.dbx.server.recordreader;

import org.elvitia.core.reader.RecordReader;
import org.elvitia.core.reader.RetryableRecordReader;
import org.elvitia.core.retry.RetryPolicy;

/**
 * Reading and retry behaviour come entirely from the parent class. This class adds only its own
 * type.
 */
public class RetryableRecordReaderDecorator extends RetryableRecordReader {
    public RetryableRecordReaderDecorator(RecordReader reader, RetryPolicy retryPolicy)
    {
        super(reader,retryPolicy);
    }

}
