package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

/**
 * Conf model with a single property under configs/conf-cloud/deployment; its ApiPath sets no
 * entityId, which stays empty.
 */
@ApiPath(baseUrl = "configs/conf-cloud/deployment")
public class CloudDeploymentConf extends DotConfBase {

    private String hecEndpoint;

    public String getHecEndpoint() {
        return hecEndpoint;
    }

    public void setHecEndpoint(String hecEndpoint) {
        this.hecEndpoint = hecEndpoint;
    }
}
