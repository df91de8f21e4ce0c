/*
 * Lists the two query modes, simple and advanced, as lowercase constants.
 */
package com.splunk.dbx.model.conf;

public enum QueryMode {
    simple, advanced
}
