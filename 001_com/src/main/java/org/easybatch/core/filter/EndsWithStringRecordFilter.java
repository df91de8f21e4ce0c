package org.easybatch.core.filter;

import org.easybatch.core.record.StringRecord;

/**
 * Filter used to filter string records ending with a given set of suffixes.
 * Any string that ends with one of the specified suffixes will not be processed.
 *
 */
public class EndsWithStringRecordFilter implements RecordFilter<StringRecord> {

    private String[] suffixes;

    public EndsWithStringRecordFilter(final String... suffixes) {
        this.suffixes = suffixes;
    }

    @Override
    public StringRecord processRecord(final StringRecord record) {
        final String payload = record.getPayload();
        for (final String prefix : suffixes) {
            // Returning null drops the record. Any one matching suffix is enough; an empty-string
            // suffix matches every payload, and no suffixes keeps all.
            if (payload.endsWith(prefix)) {
                return null;
            }
        }
        return record;
    }
}
