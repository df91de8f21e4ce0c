package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.api.model.DbxInput;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface InputMapper {
    InputMapper INSTANCE = Mappers.getMapper(InputMapper.class);

    /**
     * This maps in both directions between InputConf and the API's DbxInput.
     */
    DbxInput inputConfToDbxInput(InputConf conf);

    InputConf dbxInputToInputConf(DbxInput conf);
}
