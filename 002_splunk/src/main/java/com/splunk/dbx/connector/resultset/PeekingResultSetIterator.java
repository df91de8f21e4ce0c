package com.splunk.dbx.connector.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the same ResultSet each time, positioned on the current row. Read the row before calling
 * hasNext again, because the next peek advances the cursor.
 */
public class PeekingResultSetIterator implements Iterator<ResultSet> {
    private final ResultSet rs;

    /**
     * Null means not peeked yet. Caching the result keeps repeated hasNext calls from skipping
     * rows.
     */
    private Boolean hasPeekingNext;

    public PeekingResultSetIterator(ResultSet rs) {
        this.rs = rs;
    }

    @Override
    public boolean hasNext() {
        if (hasPeekingNext == null) {
            try {
                hasPeekingNext = rs.next();
            } catch (SQLException e) {
                // all kind of failures are not supposed to be workaround in user land,
                // treat them as unchecked runtime exception
                throw new RuntimeException(e);
            }
        }
        return hasPeekingNext;
    }

    @Override
    public ResultSet next() {
        if (hasNext()) {
            // clear peeking state
            hasPeekingNext = null;
            return rs;
        } else {
            throw new NoSuchElementException("no more elements in the result set");
        }
    }
}
