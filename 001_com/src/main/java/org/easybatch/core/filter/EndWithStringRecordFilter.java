/*
 * Drops a string record by returning null when its payload ends with any suffix given to the
 * constructor, and passes it through otherwise.
 */
package org.easybatch.core.filter;

import org.easybatch.core.record.StringRecord;

/**
 * @deprecated. Use {@link EndsWithStringRecordFilter} instead.
 *
 */
@Deprecated
public class EndWithStringRecordFilter implements RecordFilter<StringRecord> {

    private String[] suffixes;

    public EndWithStringRecordFilter(final String... suffixes) {
        this.suffixes = suffixes;
    }

    @Override
    public StringRecord processRecord(final StringRecord record) {
        final String payload = record.getPayload();
        // The loop stops at the first matching suffix. With no suffixes every record is kept,
        // while an empty-string suffix matches every payload.
        for (final String prefix : suffixes) {
            if (payload.endsWith(prefix)) {
                return null;
            }
        }
        return record;
    }
}
