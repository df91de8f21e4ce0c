/*
 * Holds the global HTTP event collector port and its TLS switch, filled by Jackson from the REST
 * entity at the annotated path.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;

/**
 * The global HTTP event collector settings.
 */
@ApiPath("data/inputs/http/http")
public class HecInputConf extends DotConfBase {

    private int port;

    private boolean sslEnabled;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * The entity reports the switch under the key enableSSL in the 1 or 0 form, so Jackson maps
     * that key to this setter and decodes it with NumericBooleanDeserializer.
     */
    @JsonProperty("enableSSL")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }
}
