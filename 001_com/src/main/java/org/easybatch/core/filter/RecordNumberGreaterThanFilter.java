/*
 * Drops records whose header number is strictly above the threshold by returning null. For
 * example, with threshold 10, records 1 to 10 pass and 11 onward are dropped.
 */
package org.easybatch.core.filter;

import org.easybatch.core.record.Record;

/**
 * @deprecated
 *
 */
@Deprecated
public class RecordNumberGreaterThanFilter implements RecordFilter<Record> {

    private long number;

    public RecordNumberGreaterThanFilter(final long number) {
        this.number = number;
    }

    @Override
    public Record processRecord(final Record record) {
        if (record.getHeader().getNumber() > number) {
            return null;
        }
        return record;
    }
}
