package com.splunk.dbx.model.conf;

/**
 * The earliest and latest time of a search, in the host's time syntax.
 */
public class TimeRange {

    private String earliest;
    private String latest;

    public String getEarliest() {
        return earliest;
    }

    public void setEarliest(String earliest) {
        this.earliest = earliest;
    }

    public String getLatest() {
        return latest;
    }

    public void setLatest(String latest) {
        this.latest = latest;
    }
}
