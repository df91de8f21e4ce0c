/*
 * Thin instance wrapper over System.getenv, returning null for unset variables.
 */
package com.splunk.dbx.utils;

public class EnvironmentVarResolver {

    public String getEnvVar(String name) {
        return System.getenv(name);
    }
}
