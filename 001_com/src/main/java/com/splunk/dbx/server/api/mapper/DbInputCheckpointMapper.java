/*
 * Declares a two-way field mapping, resolved by MapStruct, between the stored checkpoint record
 * and the task-side checkpoint object.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.DbInputCheckpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface DbInputCheckpointMapper {
    /**
     * Shared mapper obtained once through Mappers.getMapper, which loads the implementation class
     * named after this interface with an Impl suffix.
     */
    DbInputCheckpointMapper INSTANCE = Mappers.getMapper(DbInputCheckpointMapper.class);

    DefaultCheckpoint dbInputCheckpointToDefaultCheckpoint(DbInputCheckpoint conf);

    DbInputCheckpoint defaultCheckpointToDbInputCheckpoint(DefaultCheckpoint conf);
}
