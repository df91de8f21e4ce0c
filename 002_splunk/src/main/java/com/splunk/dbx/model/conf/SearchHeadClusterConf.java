/*
 * Reads the search head cluster config from shcluster/config. It reports clustering as enabled
 * from a mode list that arrives as a comma-separated string.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.ListCommaSeparatedDeserializer;

import java.util.List;

@ApiPath("shcluster/config")
public class SearchHeadClusterConf extends DotConfBase {

    private static final String DISABLED_MODE = "disabled";

    @JsonDeserialize(using = ListCommaSeparatedDeserializer.class)
    private List<String> mode;

    /**
     * Enabled means no entry equals "disabled" exactly: "disabled" gives false, "member, captain"
     * gives true. It expects mode to have been set first.
     */
    public boolean isClusterEnabled() {
        return !this.mode.contains(DISABLED_MODE);
    }

    public void setMode(List<String> mode) {
        this.mode = mode;
    }
}
