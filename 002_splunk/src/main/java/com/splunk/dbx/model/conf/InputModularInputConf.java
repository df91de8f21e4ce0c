package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

/**
 * The modular input that schedules a DB input of the same name (scheme mi_input).
 */
@ApiPath(baseUrl = "data/inputs/mi_input", entityId = "{0}")
public class InputModularInputConf extends DotConfBase {

    private String interval;

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }
}
