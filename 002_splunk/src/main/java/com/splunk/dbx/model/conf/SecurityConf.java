/*
 * Binds the denylist from the security stanza of dbx_settings. The list is stored as one string in
 * config and held as a list in memory.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.ListToStringSerializer;
import com.splunk.dbx.model.converter.StringToListDeserializer;

import java.util.List;

/**
 * For dbx_settings spl query security
 */
@ApiPath("configs/conf-dbx_settings/security")
public class SecurityConf extends DotConfBase {

    @JsonProperty("denylist")
    private List<String> denylist;

    /**
     * The incoming single string is turned into a list by StringToListDeserializer.
     */
    @JsonDeserialize(using = StringToListDeserializer.class)
    public void setDenylist(List<String> denylist) {
        this.denylist = denylist;
    }

    /**
     * Written back by ListToStringSerializer as one comma-joined string. A null list becomes an
     * empty string rather than JSON null.
     */
    @JsonSerialize(using = ListToStringSerializer.class)
    public List<String> getDenylist() {
        return denylist;
    }
}
