/*
 * Drops a string record by returning null when its payload has zero length, and passes every other
 * record through unchanged. A payload of only spaces is kept.
 */
package org.easybatch.core.filter;

import org.easybatch.core.record.StringRecord;

/**
 * @deprecated. Use {@link EmptyStringRecordFilter} instead.
 *
 */
@Deprecated
public class EmptyRecordFilter implements RecordFilter<StringRecord> {

    @Override
    public StringRecord processRecord(final StringRecord record) {
        final String payload = record.getPayload();
        if (payload.isEmpty()) {
            return null;
        }
        return record;
    }
}
