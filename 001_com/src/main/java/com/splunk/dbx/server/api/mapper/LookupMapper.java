/*
 * Declares two-way conversion between stored lookup configuration and the API lookup model,
 * reached through the shared INSTANCE.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.server.api.model.DbxLookup;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface LookupMapper {
    LookupMapper INSTANCE = Mappers.getMapper(LookupMapper.class);

    DbxLookup lookupConfToDbxLookup(LookupConf conf);

    LookupConf dbxLookupToLookupConf(DbxLookup conf);
}
