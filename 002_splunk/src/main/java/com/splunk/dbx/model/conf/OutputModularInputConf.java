package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

/**
 * The modular input that schedules a DB output of the same name (scheme mi_output).
 */
@ApiPath(baseUrl = "data/inputs/mi_output", entityId = "{0}")
public class OutputModularInputConf extends DotConfBase {

    private String interval;

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }
}
