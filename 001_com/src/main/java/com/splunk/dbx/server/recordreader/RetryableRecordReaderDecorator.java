/*
 * Wraps a record reader with a retry policy by passing both to the easybatch retrying reader,
 * adding no behaviour of its own.
 */
package com.splunk.dbx.server.recordreader;

import org.easybatch.core.reader.RecordReader;
import org.easybatch.core.reader.RetryableRecordReader;
import org.easybatch.core.retry.RetryPolicy;

public class RetryableRecordReaderDecorator extends RetryableRecordReader {
    public RetryableRecordReaderDecorator(RecordReader reader, RetryPolicy retryPolicy)
    {
        super(reader,retryPolicy);
    }

}
