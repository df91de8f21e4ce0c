/*
 * Contract answering whether a given URL string is denied.
 */
package com.splunk.dbx.server.api.service.conf;

public interface SecurityService {

    boolean isUrlDenied(String url);
}
