/*
 * Drops records whose header number is strictly below the threshold by returning null. For
 * example, threshold 5 drops records 1 to 4 and keeps 5 onward. The threshold is protected, so
 * subclasses can read it.
 */
package org.easybatch.core.filter;

import org.easybatch.core.record.Record;

/**
 * @deprecated
 *
 */
@Deprecated
public class RecordNumberLowerThanFilter implements RecordFilter<Record> {

    protected long number;

    public RecordNumberLowerThanFilter(final long number) {
        this.number = number;
    }

    @Override
    public Record processRecord(final Record record) {
        if (record.getHeader().getNumber() < number) {
            return null;
        }
        return record;
    }
}
