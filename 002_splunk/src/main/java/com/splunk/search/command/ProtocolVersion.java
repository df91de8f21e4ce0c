/*
 * Lists each protocol version with its number and the action tokens it expects as the first
 * argument. toString gives the number, so V1 prints as "1" in log messages.
 */
package com.splunk.search.command;

enum ProtocolVersion {
    V1(1, "__GETINFO__", "__EXECUTE__"),
    V2(2, "getinfo", "execute");
    private final int value;
    private final String getinfo;
    private final String execute;
    ProtocolVersion(int value, String getinfo, String execute) {
        this.value = value;
        this.getinfo = getinfo;
        this.execute = execute;
    }
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public String getGetinfo() {
        return getinfo;
    }

    public String getExecute() {
        return execute;
    }
}
