/*
 * Declares two-way conversion between stored input templates and the API template model, with
 * methods named after the dot-conf form.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.server.api.model.DbxInputTemplate;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface InputTemplateMapper {
    InputTemplateMapper INSTANCE = Mappers.getMapper(InputTemplateMapper.class);

    DbxInputTemplate fromDotConf(InputTemplateConf conf);

    InputTemplateConf toDotConf(DbxInputTemplate template);
}
