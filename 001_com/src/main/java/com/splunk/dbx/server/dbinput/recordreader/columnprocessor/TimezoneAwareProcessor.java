/*
 * Rewrites DATE, TIME and TIMESTAMP columns through ResultSetTimezoneConverter for the configured
 * zone. Other columns pass along the previous processor's value or the raw column string.
 */
package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import com.splunk.dbx.connector.resultset.converter.ResultSetTimezoneConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZoneId;
import java.util.Set;

/**
 * This processor converts column value in according to the specified TZ
 *
 */
public class TimezoneAwareProcessor implements ColumnProcessor {

    private static final Set<Integer> timeTypes = Set.of(
        Types.DATE,
        Types.TIME,
        Types.TIMESTAMP
    );

    private final ZoneId zoneId;

    public TimezoneAwareProcessor(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String transform(ResultSet rs, int columnIndex, int columnType, String previousValue) throws SQLException {
        // A null zone turns conversion off entirely. A new converter is built on each call, and a
        // converted value replaces any earlier value in the chain. When the converter yields null,
        // the fallback is the same as the non-time path.
        if (timeTypes.contains(columnType) && zoneId != null) {
            ResultSetTimezoneConverter converter = new ResultSetTimezoneConverter();
            String value = converter.applyTimezoneToColumn(rs, columnIndex, columnType, zoneId);
            if (value == null) {
                return previousValue == null ? rs.getString(columnIndex) : previousValue;
            }
            return value;
        }

        return previousValue == null ? rs.getString(columnIndex) : previousValue;
    }
}
