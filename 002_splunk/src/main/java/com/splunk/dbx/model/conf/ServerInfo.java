/*
 * Carries the server name read from the server/info endpoint, exposed through a getter only.
 */
package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

@ApiPath("server/info")
public class ServerInfo extends DotConfBase {

    private String serverName;

    public String getServerName() {
        return serverName;
    }
}
