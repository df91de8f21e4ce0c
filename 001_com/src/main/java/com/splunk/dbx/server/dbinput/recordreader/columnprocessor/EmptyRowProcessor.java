/*
 * Guava predicate that keeps a row only when it has at least one column value. It drops null rows,
 * rows with a null value list and rows with an empty list, and logs a warning for each drop.
 */
package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import com.google.common.base.Predicate;
import com.splunk.dbx.server.dbinput.recordreader.RowWithTime;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyRowProcessor implements Predicate<RowWithTime> {

    private static final Logger logger = LoggerFactory.getLogger(EmptyRowProcessor.class);

    @Override
    public boolean apply(@Nullable RowWithTime input) {
        if (input == null || input.row == null || input.row.isEmpty()) {
            logger.warn("action=filter_empty_row");
            // False removes the row when this predicate drives Iterators.filter.
            return false;
        } else {
            return true;
        }
    }
}
