/*
 * Pairs a zone id with its current UTC offset text for sorted display.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * represents a time zone information.
 */
public class TimeZoneInfo implements Comparable<TimeZoneInfo> {
    @JsonProperty
    private final String zone;
    @JsonProperty
    private final String offset;

    /**
     * Unknown ids throw DateTimeException; the offset is taken once, here, for the current
     * instant.
     */
    public TimeZoneInfo(String timeZoneIdString) {
        final ZoneId zoneId = ZoneId.of(timeZoneIdString);
        this.zone = zoneId.getId();
        this.offset = getOffset(zoneId);
    }

    static String getOffset(ZoneId zoneId) {
        return LocalDateTime.now().atZone(zoneId).getOffset().getId().replace("Z", "+00:00");
    }

    @Override
    public int compareTo(TimeZoneInfo o) {
        // Offsets compare as text, so '+' sorts before '-': +05:00 precedes -03:00, which precedes
        // -10:00.
        if (!offset.equals(o.offset))
            return offset.compareTo(o.offset);
        return zone.compareTo(o.zone);
    }
}
