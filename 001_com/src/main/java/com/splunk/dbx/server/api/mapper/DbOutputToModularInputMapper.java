/*
 * Declares a one-way mapping from a database output configuration to its modular input
 * configuration, used through the shared INSTANCE.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface DbOutputToModularInputMapper {
    DbOutputToModularInputMapper INSTANCE = Mappers.getMapper(DbOutputToModularInputMapper.class);

    /**
     * The target's acl is never filled from the source, so it keeps its initial value.
     */
    @Mapping(target = "acl", ignore = true)
    OutputModularInputConf outputConfToModularInputConf(OutputConf conf);
}
