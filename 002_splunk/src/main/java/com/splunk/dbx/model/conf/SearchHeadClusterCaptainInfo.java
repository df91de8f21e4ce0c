/*
 * Holds the label read from the shcluster/captain/info endpoint, exposed through a getter only.
 */
package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

@ApiPath("shcluster/captain/info")
public class SearchHeadClusterCaptainInfo extends DotConfBase {

    private String label;

    public String getLabel() {
        return label;
    }
}
