/*
 * Pairs the timestamp chosen for a database row with that row's string column values, and compares
 * instances by both fields.
 */
package com.splunk.dbx.server.dbinput.recordreader;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

public class RowWithTime {
    public final Timestamp time;
    public final List<String> row;

    public RowWithTime(Timestamp time, List<String> row) {
        this.time = time;
        this.row = row;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals treats two null fields as equal, and hashCode hashes the same two fields,
        // so equal instances hash alike.
        if (!(obj instanceof RowWithTime)) {
            return false;
        } else {
            RowWithTime other = (RowWithTime) obj;
            return Objects.equals(this.row, other.row) && Objects.equals(this.time, other.time);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.row, this.time);
    }
}
