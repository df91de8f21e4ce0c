/*
 * Declares a one-way conversion from stored JDBC add-on configuration to its API model; it has no
 * reverse method.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.JdbcAddonsConf;
import com.splunk.dbx.server.api.model.JdbcAddons;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface JdbcAddonsMapper {
    JdbcAddonsMapper INSTANCE = Mappers.getMapper(JdbcAddonsMapper.class);

    JdbcAddons map(JdbcAddonsConf conf);
}
