/*
 * Carries HTTP Event Collector settings between JSON and Java: the retry limit, maximum content
 * length, endpoint URIs, tokens and whether field names are lower-cased. Each field is bound to a
 * JSON key with a hec prefix or infix that differs from its Java name, and plain getters and
 * setters expose the fields.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class HttpEventCollectorDto implements Serializable {

    @JsonProperty("maxRetryWhenHecUnavailable")
    private int maxRetryWhenUnavailable;

    @JsonProperty("maxHecContentLength")
    private long maxContentLength;

    /**
     * Both lists are stored as given, with no copy and no check on length or content; either stays
     * null when the JSON omits it.
     */
    @JsonProperty("hecUris")
    private List<String> uris;

    @JsonProperty("hecToken")
    private List<String> tokens;

    @JsonProperty("hecFieldNameLowerCase")
    private boolean lowerCaseFieldName;

    public int getMaxRetryWhenUnavailable() {
        return maxRetryWhenUnavailable;
    }

    public void setMaxRetryWhenUnavailable(int maxRetryWhenUnavailable) {
        this.maxRetryWhenUnavailable = maxRetryWhenUnavailable;
    }

    public long getMaxContentLength() {
        return maxContentLength;
    }

    public void setMaxContentLength(long maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

    public List<String> getUris() {
        return uris;
    }

    public void setUris(List<String> uris) {
        this.uris = uris;
    }

    public List<String> getTokens() {
        return tokens;
    }

    public void setTokens(List<String> tokens) {
        this.tokens = tokens;
    }

    public boolean isLowerCaseFieldName() {
        return lowerCaseFieldName;
    }

    public void setLowerCaseFieldName(boolean lowerCaseFieldName) {
        this.lowerCaseFieldName = lowerCaseFieldName;
    }
}
