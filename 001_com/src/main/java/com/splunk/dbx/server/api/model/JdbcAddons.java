/*
 * A Lombok @Data holder for an add-on's id, display name, version and URL.
 */
package com.splunk.dbx.server.api.model;

import lombok.Data;

@Data
public class JdbcAddons {

    private String id;
    private String displayName;
    private String version;
    private String url;
}
