package com.splunk.dbx.server.validation.groups;

/**
 * Marker interface to identify create check.
 *
 */
public interface CreateChecks {
}
