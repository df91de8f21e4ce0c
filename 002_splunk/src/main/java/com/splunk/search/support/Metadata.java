/*
 * Bean for the request metadata a command context carries: action, preview flag, restart flag and
 * the nested SearchInfo that ReportingCommand reads to rebuild its command line. Jackson
 * annotations bind the snake_case keys streaming_command_will_restart and searchinfo to camelCase
 * fields.
 */
package com.splunk.search.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Metadata implements Serializable {
    private String action;
    private boolean preview;
    @JsonProperty("streaming_command_will_restart")
    private boolean streamingCommandWillRestart;
    @JsonProperty("searchinfo")
    private SearchInfo searchInfo;

    /**
     * Jackson needs this no-argument constructor to create the bean before filling its fields.
     */
    public Metadata() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isStreamingCommandWillRestart() {
        return streamingCommandWillRestart;
    }

    public void setStreamingCommandWillRestart(boolean streamingCommandWillRestart) {
        this.streamingCommandWillRestart = streamingCommandWillRestart;
    }

    public SearchInfo getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(SearchInfo searchInfo) {
        this.searchInfo = searchInfo;
    }

    /**
     * action is left out when null, while both flags always appear; with no action or search info
     * the result is {preview: false,streamingCommandWillRestart: false,searchInfo: null}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        builder.append('{');
        if (action != null) {
            builder.append("action: ").append(action).append(',');
        }
        builder.append("preview: ").append(preview);
        builder.append(",streamingCommandWillRestart: ").append(streamingCommandWillRestart);
        builder.append(",searchInfo: ").append(searchInfo);
        builder.append('}');
        return builder.toString();
    }
}
