/*
 * Three secrets engine kinds, each carrying a fixed human-readable label that getValue returns.
 */
package com.splunk.dbx.model.secretsmanager;

public enum HashiCorpSecretsEngine {
    KEY_VALUE_V1("Key/Value Version 1"),
    KEY_VALUE_V2("Key/Value Version 2"),
    DATABASES("Databases"),
    ;

    private final String value;

    HashiCorpSecretsEngine(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
