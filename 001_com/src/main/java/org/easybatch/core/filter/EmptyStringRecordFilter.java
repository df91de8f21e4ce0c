package org.easybatch.core.filter;

import org.easybatch.core.record.StringRecord;

/**
 * Filter used to filter empty string records.
 * Any string with no content (zero length) will not be processed.
 *
 */
public class EmptyStringRecordFilter implements RecordFilter<StringRecord> {

    @Override
    public StringRecord processRecord(final StringRecord record) {
        final String payload = record.getPayload();
        // Returning null drops the record. Only zero-length payloads qualify; " " is kept and a
        // null payload throws.
        if (payload.isEmpty()) {
            return null;
        }
        return record;
    }
}
