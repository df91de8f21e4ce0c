/*
 * Configuration contract for lookups, with only the generic operations.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.server.api.model.DbxLookup;

public interface LookupService extends ConfigService<DbxLookup> {
}
