/*
 * Reports a server's run state, message, server id and an info map. These are set through chained
 * calls that each return this, so a status can be built in one expression.
 */
package com.splunk.dbx.server.api.model;

import java.util.Map;

/**
 * Object model for a server status.
 */
public class ServerStatus  {
    /**
     * Each constant carries a lower-case text, which toString returns, so RUNNING prints as
     * running.
     */
    public enum Status {
        RUNNING("running"),
        WAIT_STOPPING("wait_stopping");

        private final String value;

        Status(String v) {
            value = v;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }


    private Status status = null;
    private String message = null;
    private Map<String, String> info = null;
    private String serverId = null;

    public Map<String, String> getInfo() {
        return info;
    }
    /**
     * Same effect as info(...) but returns nothing instead of this.
     */
    public void setInfo(Map<String, String> info) {
        this.info = info;
    }


    public Status getStatus() {
        return status;
    }

    public ServerStatus status(Status status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ServerStatus message(String message) {
        this.message = message;
        return this;
    }

    public ServerStatus info(Map<String, String> info) {
        this.info = info;
        return this;
    }

    public ServerStatus serverId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerId() {
        return serverId;
    }


    /**
     * Leaves out the info map, so printed statuses never include its entries.
     */
    @Override
    public String toString()  {
        return "ServerStatus{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", serverId='" + serverId + '\'' +
                '}';
    }
}
