/*
 * Lombok supplies plain accessors for the scalar fields of a driver add-on stanza. connectionTypes
 * keeps hand-written accessors so that its setter can carry the splitting deserializer.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.StringToListDeserializer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An add-on that ships JDBC drivers, with the connection types it serves as one comma-separated
 * string.
 */
@ApiPath(baseUrl = "configs/conf-jdbc_addons", entityId = "{0}")
public class JdbcAddonsConf extends DotConfBase {

    @Getter
    @Setter
    private String id;

    @Getter
    @Setter
    private String displayName;

    @Getter
    @Setter
    private String version;

    @Getter
    @Setter
    private String url;

    /**
     * Starts as an empty list, so a stanza without the key gives an empty list rather than null.
     */
    private List<String> connectionTypes = new ArrayList<>();

    public List<String> getConnectionTypes() {
        return connectionTypes;
    }

    /**
     * Jackson applies the deserializer to this setter's argument and splits the one conf string
     * into the list.
     */
    @JsonDeserialize(using = StringToListDeserializer.class)
    public void setConnectionTypes(List<String> connectionTypes) {
        this.connectionTypes = connectionTypes;
    }
}
