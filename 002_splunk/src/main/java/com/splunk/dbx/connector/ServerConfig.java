/*
 * Reads settings once from the dbx.yml resource on the system class path into a DbxProperties
 * object when the enum singleton is first used. The accessors only read from that object.
 */
package com.splunk.dbx.connector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;

public enum ServerConfig {

    INSTANCE;

    private final DbxProperties config;

    ServerConfig() {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        InputStream serverConfigFile = ClassLoader.getSystemResourceAsStream("dbx.yml");
        // A read or parse failure is rethrown as IllegalStateException, so initialising INSTANCE
        // fails and no accessor can be reached.
        try {
            config = mapper.readValue(serverConfigFile, DbxProperties.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int maxColumnValueLength() {
        return config.getMaxColumnValueLength();
    }

    public String outboundPortOpeningInstructionUrl() {
        return config.getOutboundPortOpeningInstructionUrl();
    }

    public String addonWithDriverPrefix() {
        return config.getAddonWithDriverPrefix();
    }
}
