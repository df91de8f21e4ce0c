/*
 * Maps the version property of the configs/conf-app/launcher endpoint onto a bean with a single
 * getter and setter.
 */
package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

/**
 * The launcher stanza of the app's app.conf.
 */
@ApiPath("configs/conf-app/launcher")
public class AppDotConf extends DotConfBase {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
