/*
 * Holds the HTTP Event Collector settings stored at the path given by ApiPath, as a Jackson-bound
 * bean whose JSON keys differ from the field names. Retry count and maximum content length keep
 * their initial values when their keys are absent. URIs and tokens are lists in Java but pass
 * through StringToListDeserializer and ListToStringSerializer on their accessors. The lower-case
 * flag passes through the numeric boolean converters.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.ListToStringSerializer;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.NumericBooleanSerializer;
import com.splunk.dbx.model.converter.StringToListDeserializer;

import java.util.List;

@ApiPath("configs/conf-dbx_settings/hec")
public class HttpEventCollectorConf extends DotConfBase {

    // retry
    @JsonProperty("maxRetryWhenHecUnavailable")
    private int maxRetryWhenUnavailable = 3;
    // content length
    @JsonProperty("maxHecContentLength")
    private long maxContentLength = 10 * 1024 * 1024;
    // Hec uris
    @JsonProperty("hecUris")
    private List<String> uris;

    // Hec token
    @JsonProperty("hecToken")
    private List<String> tokens;

    // Hec field name lower case
    @JsonProperty("hecFieldNameLowerCase")
    @JsonSerialize(using = NumericBooleanSerializer.class)
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean lowerCaseFieldName = false;

    public void setMaxContentLength(long maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

    public void setMaxRetryWhenUnavailable(int maxRetryWhenUnavailable) {
        this.maxRetryWhenUnavailable = maxRetryWhenUnavailable;
    }

    @JsonDeserialize(using = StringToListDeserializer.class)
    public void setUris(List<String> uris) {
        this.uris = uris;
    }

    @JsonDeserialize(using = StringToListDeserializer.class)
    public void setTokens(List<String> tokens) {
        this.tokens = tokens;
    }

    public void setLowerCaseFieldName(boolean lowerCaseFieldName) {
        this.lowerCaseFieldName = lowerCaseFieldName;
    }

    @JsonSerialize(using = ListToStringSerializer.class)
    public List<String> getUris() {
        return uris;
    }

    @JsonSerialize(using = ListToStringSerializer.class)
    public List<String> getTokens() {
        return tokens;
    }

    public boolean getLowerCaseFieldName() {
        return lowerCaseFieldName;
    }

    public int getMaxRetryWhenUnavailable() {
        return maxRetryWhenUnavailable;
    }

    public long getMaxContentLength() {
        return maxContentLength;
    }

}
