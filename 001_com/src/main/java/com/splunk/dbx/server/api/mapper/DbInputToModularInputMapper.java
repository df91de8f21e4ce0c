/*
 * Declares a one-way mapping from a database input configuration to its modular input
 * configuration, used through the shared INSTANCE.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface DbInputToModularInputMapper {
    DbInputToModularInputMapper INSTANCE = Mappers.getMapper(DbInputToModularInputMapper.class);

    /**
     * The target's acl is never filled from the source, so it keeps its initial value.
     */
    @Mapping(target = "acl", ignore = true)
    InputModularInputConf inputConfToModularInputConf(InputConf conf);
}
