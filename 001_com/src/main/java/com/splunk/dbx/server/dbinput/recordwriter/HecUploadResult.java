/*
 * Carries what one HEC upload returns: the record the upload reports as last and the total bytes
 * sent. The writer adds the byte count to job metrics and uses the record's rising column value as
 * the next checkpoint.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import org.easybatch.core.record.Record;

public class HecUploadResult {
    private Record<HecEvent> lastRecord;
    private int uploadTotalBytes;

    public HecUploadResult(Record<HecEvent> lastRecord, int uploadTotalBytes) {
        this.lastRecord = lastRecord;
        this.uploadTotalBytes = uploadTotalBytes;
    }

    public Record<HecEvent> getLastRecord() {
        return lastRecord;
    }

    public void setLastRecord(Record<HecEvent> lastRecord) {
        this.lastRecord = lastRecord;
    }

    public int getUploadTotalBytes() {
        return uploadTotalBytes;
    }

    public void setUploadTotalBytes(int uploadTotalBytes) {
        this.uploadTotalBytes = uploadTotalBytes;
    }
}
