/*
 * Holds a query and a checkpoint value as plain strings, with no validation.
 */
package com.splunk.dbx.server.api.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueryMetadataRequest {

    private String query;
    private String checkpointValue;
}
