package com.splunk.dbx.server.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * valid stays null for a driver that is not installed.
 */
@Getter
@Setter
public class DriverInfo {

    private String name;
    private String displayName;
    private String version;
    private boolean installed;
    private String source;
    private Boolean valid;
}
