package com.splunk.dbx.model.conf;

/**
 * Declaration order sets ordinals and compareTo order: NONE, PENDING, DONE.
 */
public enum MigrationStatus {
    NONE,
    PENDING,
    DONE,
}
