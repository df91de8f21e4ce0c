/*
 * Configuration contract for connection types, with only the generic operations.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.server.api.model.ConnectionType;

public interface ConnectionTypeService extends ConfigService<ConnectionType> {
}
