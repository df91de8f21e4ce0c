/*
 * Declares the two conversions between OutputConf and DbxOutput as MapStruct mappings. The only
 * renaming is between the flat query time fields and the nested time range.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.server.api.model.DbxOutput;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public abstract class OutputMapper {
    /**
     * Mappers.getMapper loads the implementing class, OutputMapperImpl, by MapStruct's naming
     * convention.
     */
    public static OutputMapper instance = Mappers.getMapper(OutputMapper.class);

    /**
     * Reuses the reverse of the mappings below, so the query times fill timeRange.
     */
    @InheritInverseConfiguration
    public abstract DbxOutput outputConfToDbxOutput(OutputConf conf);

    @Mappings({
            @Mapping(source = "timeRange.earliest", target = "queryEarliestTime", defaultValue = ""),
            @Mapping(source = "timeRange.latest", target = "queryLatestTime", defaultValue = "")
    })
    public abstract OutputConf dbxOutputToOutputConf(DbxOutput conf);
}
