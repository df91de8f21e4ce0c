/*
 * Declares two-way conversion between stored identity configuration and the API identity model,
 * keeping secrets out of the API direction.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.server.api.model.Identity;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface IdentityMapper {
    IdentityMapper INSTANCE = Mappers.getMapper(IdentityMapper.class);

    /**
     * InheritInverseConfiguration reverses the name-to-title rule below, so the conf title becomes
     * the Identity name. Password, certificate, token and the HashiCorp role and secret ids are
     * never copied into an Identity.
     */
    @InheritInverseConfiguration
    @Mappings({
            @Mapping(target = "password", ignore = true),
            @Mapping(target = "certificate", ignore = true),
            @Mapping(target = "hashiCorpRoleId", ignore = true),
            @Mapping(target = "hashiCorpSecretId", ignore = true),
            @Mapping(target = "token", ignore = true)
    })
    Identity identityConfToIdentity(IdentityConf conf);

    @Mapping(source = "name", target = "title")
    IdentityConf identityToIdentityConf(Identity identity);
}
