/*
 * Entity for a KV store collection config; the "disabled" property is ignored when reading and
 * writing JSON.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.splunk.dbx.model.annotation.ApiPath;

@ApiPath(baseUrl = "storage/collections/config/", entityId = "{0}")
@JsonIgnoreProperties(value = {"disabled"})
public class KvStoreCollection extends DotConfBase {
}
