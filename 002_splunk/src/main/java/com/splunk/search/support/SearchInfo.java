/*
 * Bean describing the search that invoked the command: parsed and raw arguments, dispatch
 * directory, search id, app and user context, endpoint, version, search text, command name, time
 * bounds and row limit. Jackson annotations bind the snake_case keys to camelCase fields, and the
 * remaining fields bind by their own names. The two argument lists are copied on set and handed
 * out as read-only views that are never null. ReportingCommand reads getCommand and getArgs from
 * here to build its map-phase command line.
 */
package com.splunk.search.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchInfo implements Serializable {
    /**
     * Stays null until setArgs gets a non-null list; getArgs reports that state as an empty list.
     */
    private List<String> args;
    @JsonProperty("raw_args")
    private List<String> rawArgs;
    @JsonProperty("dispatch_dir")
    private String dispatchDir;
    private String sid;
    private String app;
    private String owner;
    private String username;
    @JsonProperty("session_key")
    private String sessionKey;
    @JsonProperty("splunkd_uri")
    private String splunkdUri;
    @JsonProperty("splunk_version")
    private String splunkVersion;
    private String search;
    private String command;
    @JsonProperty("earliest_time")
    private String earliestTime;
    @JsonProperty("latest_time")
    private String latestTime;
    /**
     * Boxed so an absent value stays null, which toString then omits.
     */
    @JsonProperty("maxresultrows")
    private Integer maxResultRows;

    /**
     * Jackson needs this no-argument constructor to create the bean before filling it.
     */
    public SearchInfo() {
    }

    /**
     * Returns an empty list for null, otherwise a view that throws UnsupportedOperationException
     * on writes; a view taken earlier keeps showing the old list after setArgs, since the setter
     * swaps in a new list rather than changing the stored one.
     */
    public List<String> getArgs() {
        if (args == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(args);
    }

    /**
     * Copies the list so later edits to the caller's list do not reach this object; null stays
     * null.
     */
    public void setArgs(List<String> args) {
        this.args = args == null ? null : new ArrayList<String>(args);
    }

    /**
     * Same contract as getArgs: empty for null, otherwise a read-only view.
     */
    public List<String> getRawArgs() {
        if (rawArgs == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(rawArgs);
    }

    /**
     * Copies like setArgs, so the caller's list and this one stay independent.
     */
    public void setRawArgs(List<String> rawArgs) {
        this.rawArgs = rawArgs == null ? null : new ArrayList<String>(rawArgs);
    }

    public String getDispatchDir() {
        return dispatchDir;
    }

    public void setDispatchDir(String dispatchDir) {
        this.dispatchDir = dispatchDir;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSplunkdUri() {
        return splunkdUri;
    }

    public void setSplunkdUri(String splunkdUri) {
        this.splunkdUri = splunkdUri;
    }

    public String getSplunkVersion() {
        return splunkVersion;
    }

    public void setSplunkVersion(String splunkVersion) {
        this.splunkVersion = splunkVersion;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * May be null when no row limit was supplied.
     */
    public Integer getMaxResultRows() {
        return maxResultRows;
    }

    public void setMaxResultRows(Integer maxResultRows) {
        this.maxResultRows = maxResultRows;
    }

    public String getEarliestTime() {
        return earliestTime;
    }

    public void setEarliestTime(String earliestTime) {
        this.earliestTime = earliestTime;
    }

    public String getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(String latestTime) {
        this.latestTime = latestTime;
    }

    /**
     * args and rawArgs always appear, empty ones as [], while each other field is appended with a
     * ", " prefix only when non-null; args [a=1] and sid 7 give {args: [a=1], rawArgs: [], sid:
     * 7}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(32);
        builder.append('{');

        // The trailing ", " here is unconditional because rawArgs is always written next.
        builder.append("args: ").append(getArgs()).append(", ");
        builder.append("rawArgs: ").append(getRawArgs());
        if (getDispatchDir() != null) {
            builder.append(", ").append("dispatchDir: ").append(getDispatchDir());
        }
        if (getSid() != null) {
            builder.append(", ").append("sid: ").append(getSid());
        }
        if (getApp() != null) {
            builder.append(", ").append("app: ").append(getApp());
        }
        if (getOwner() != null) {
            builder.append(", ").append("owner: ").append(getOwner());
        }
        if (getUsername() != null) {
            builder.append(", ").append("username: ").append(getUsername());
        }
        if (getSessionKey() != null) {
            builder.append(", ").append("sessionKey: ").append(getSessionKey());
        }
        if (getSplunkdUri() != null) {
            builder.append(", ").append("splunkdUri: ").append(getSplunkdUri());
        }
        if (getSplunkVersion() != null) {
            builder.append(", ").append("splunkVersion: ").append(getSplunkVersion());
        }
        if (getSearch() != null) {
            builder.append(", ").append("search: ").append(getSearch());
        }
        if (getCommand() != null) {
            builder.append(", ").append("command: ").append(getCommand());
        }
        if (getEarliestTime() != null) {
            builder.append(", ").append("earliestTime: ").append(getEarliestTime());
        }
        if (getLatestTime() != null) {
            builder.append(", ").append("latestTime: ").append(getLatestTime());
        }
        if (getMaxResultRows() != null) {
            builder.append(", ").append("maxResultRows: ").append(getMaxResultRows());
        }
        return builder.append('}').toString();
    }
}
