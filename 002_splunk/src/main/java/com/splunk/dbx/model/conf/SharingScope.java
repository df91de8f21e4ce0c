/*
 * Names four sharing scopes, app, global, user and system, as lowercase constants.
 */
package com.splunk.dbx.model.conf;

public enum SharingScope {
    app, global, user, system
}
