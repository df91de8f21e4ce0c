/*
 * Declares a one-way mapping from the stored ConnectionTypeConf to the API's ConnectionType.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.ConnectionTypeConf;
import com.splunk.dbx.server.api.model.ConnectionType;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ConnectionTypeMapper {
    /**
     * Mappers.getMapper loads ConnectionTypeMapperImpl, and this one shared instance serves all
     * callers.
     */
    ConnectionTypeMapper INSTANCE = Mappers.getMapper(ConnectionTypeMapper.class);

    ConnectionType connectionTypeConfToConnectionType(ConnectionTypeConf conf);
}
