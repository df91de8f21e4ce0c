/*
 * Declares conversions in both directions between the stored HTTP Event Collector settings and the
 * API transfer object.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.HttpEventCollectorConf;
import com.splunk.dbx.server.api.model.HttpEventCollectorDto;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface HttpEventCollectorMapper {

    HttpEventCollectorMapper INSTANCE = Mappers.getMapper(HttpEventCollectorMapper.class);

    /**
     * Both methods are named map, so the argument type picks the direction.
     */
    HttpEventCollectorDto map(HttpEventCollectorConf conf);

    HttpEventCollectorConf map(HttpEventCollectorDto conf);
}
