// Stand-in for the host's client SDK class com.splunk.JobExportArgs: arguments of a search export.
package com.splunk;

public class JobExportArgs extends Args {

    public enum OutputMode { XML }

    public void setOutputMode(OutputMode outputMode) {
        put("output_mode", outputMode.name().toLowerCase());
    }

    public void setMaximumTime(int seconds) {
        put("max_time", seconds);
    }

    public void setEarliestTime(String earliestTime) {
        put("earliest_time", earliestTime);
    }

    public void setLatestTime(String latestTime) {
        put("latest_time", latestTime);
    }
}
