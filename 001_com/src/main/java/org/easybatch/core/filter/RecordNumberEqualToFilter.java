/*
 * Drops records whose header number equals any of the numbers given to the constructor by
 * returning null, and returns all other records unchanged.
 */
package org.easybatch.core.filter;

import org.easybatch.core.record.Record;

/**
 * @deprecated
 *
 */
@Deprecated
public class RecordNumberEqualToFilter implements RecordFilter<Record> {

    private long[] numbers;

    public RecordNumberEqualToFilter(final long... numbers) {
        this.numbers = numbers;
    }

    @Override
    public Record processRecord(final Record record) {
        for (final long number : numbers) {
            // The header number is compared as a long. For example, with numbers 3 and 7, only
            // records numbered 3 or 7 are dropped; with no numbers nothing is dropped.
            if (record.getHeader().getNumber().longValue() == number) {
                return null;
            }
        }
        return record;
    }
}
