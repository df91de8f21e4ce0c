/*
 * Drops PoisonRecord instances, subclasses included, by returning null, and passes every other
 * record through unchanged.
 */
package org.easybatch.core.filter;

import org.easybatch.core.record.PoisonRecord;
import org.easybatch.core.record.Record;

/**
 * @deprecated
 *
 */
@Deprecated
public class PoisonRecordFilter implements RecordFilter<Record> {

    @Override
    public Record processRecord(Record record) {
        if (record instanceof PoisonRecord) {
            return null;
        }
        return record;
    }
}
