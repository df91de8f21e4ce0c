/*
 * Carries an identity as the REST API reads and writes it. It holds the plain login fields, the
 * connection fields of a secrets manager, and the CyberArk and HashiCorp settings. The two
 * class-level constraints check rules across these fields.
 */
package com.splunk.dbx.server.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;
import com.splunk.dbx.model.validation.CyberArkIdentityConstraints;
import com.splunk.dbx.model.validation.HashiCorpIdentityConstraints;
import com.splunk.dbx.model.validation.StanzaId;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Null fields are left out of responses; IdentityMapper never copies the secrets (password,
 * certificate, token, role and secret id) back from the conf.
 */
@Data
@CyberArkIdentityConstraints
@HashiCorpIdentityConstraints
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Identity {

    /**
     * The name must never be blank. Its stanza-id format is checked only when validation runs in
     * the CreateChecks group.
     */
    @NotBlank
    @StanzaId(groups = CreateChecks.class)
    private String name;

    private IdentityType identityType;

    @NotBlank
    private String username;
    private String password;
    private String token;
    private String domainName;

    /**
     * disabled is a Boolean, so it stays null when the request leaves it out. useWinAuth is
     * primitive and falls back to false when absent.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private Boolean disabled;

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    private boolean useWinAuth;

    @JsonProperty("eai:acl")
    @Valid
    private ACL acl;

    private String protocolType;
    private String url;
    private Integer port;
    private String certificate;

    private String appId;
    private String safe;
    private String object;

    /**
     * The HashiCorp settings below are plain strings and integers, and no field-level constraint
     * checks them.
     */
    private HashiCorpSecretsEngine hashiCorpSecretsEngine;
    private String hashiCorpSecretsEnginePath;
    private String hashiCorpSecretPath;
    private String hashiCorpKeyName;
    private String hashiCorpRoleName;
    private String hashiCorpAuthMethodPath;
    private String hashiCorpRoleId;
    private String hashiCorpSecretId;
    private Integer syncFrequency;
}
