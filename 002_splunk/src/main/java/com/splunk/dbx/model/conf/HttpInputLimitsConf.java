/*
 * Holds the http_input entity of the limits config, exposing only the maximum content length,
 * which is read from the key max_content_length.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.splunk.dbx.model.annotation.ApiPath;

@ApiPath(baseUrl = "configs/conf-limits", entityId = "http_input")
public class HttpInputLimitsConf extends DotConfBase {

    // 800M content length
    private long maxContentLength = 800 * 1024 * 1024;

    public long getMaxContentLength() {
        return maxContentLength;
    }

    @JsonProperty("max_content_length")
    public void setMaxContentLength(long maxContentLength) {
        this.maxContentLength = maxContentLength;
    }
}
