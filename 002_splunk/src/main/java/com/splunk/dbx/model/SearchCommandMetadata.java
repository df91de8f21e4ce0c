package com.splunk.dbx.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.splunk.search.support.SearchInfo;

public class SearchCommandMetadata {

    // { "searchinfo": { "earliest_time": 1.0, "latest_time": 0.0, "keywords": [ "*" ], "search":
    // "*", "session_key": "<session_key>",
    // "owner": "nobody", "app": "unarchive", "sid": "search_user_search_1537970855.37",
    // "splunkd_uri": "https://splunk.example:8089", "command_path": [ "unarchive" ],
    // "command_arg_values": [ "chunked=true", "chunksize=100" ], "command_arg_variables": [
    // "$varOneOne:varOneTwo$", "$varTwoOne:varTwoTwo$" ], }, "preview": false }

    private SearchInfo searchInfo;
    /**
     * Bound from the top-level "preview" key by the default name.
     */
    private boolean preview;

    public SearchInfo getSearchInfo() {
        return searchInfo;
    }

    /**
     * The JSON key is lowercase "searchinfo", as in the sample payload above, while the Java
     * property is searchInfo, so the setter names the key.
     */
    @JsonProperty("searchinfo")
    public void setSearchInfo(SearchInfo searchInfo) {
        this.searchInfo = searchInfo;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }
}
