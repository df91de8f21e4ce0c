package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

/**
 * One HTTP event collector input and its token. Listed entries are titled "http://{name}".
 */
@ApiPath(baseUrl = "data/inputs/http", entityId = "{0}")
public class HttpInputConf extends DotConfBase {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
