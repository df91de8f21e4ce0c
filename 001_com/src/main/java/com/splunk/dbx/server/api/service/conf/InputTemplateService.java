/*
 * Configuration contract for input templates, with only the generic operations.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.server.api.model.DbxInputTemplate;

public interface InputTemplateService extends ConfigService<DbxInputTemplate> {
}
