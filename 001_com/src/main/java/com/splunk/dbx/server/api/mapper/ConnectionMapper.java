/*
 * Declares the two-way mapping between the API's Connection and the stored ConnectionConf.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.server.api.model.Connection;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ConnectionMapper {
    /**
     * Mappers.getMapper loads ConnectionMapperImpl by its Impl suffix, and callers share this
     * single instance.
     */
    ConnectionMapper INSTANCE = Mappers.getMapper(ConnectionMapper.class);

    Connection connectionConfToConnection(ConnectionConf conf);

    ConnectionConf connectionToConnectionConf(Connection connection);
}
