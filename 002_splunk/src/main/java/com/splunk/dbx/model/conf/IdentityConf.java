/*
 * Holds one identity stanza: login fields, a certificate, and the settings for fetching
 * credentials from a secrets store (the appId, safe and object group and the hashiCorp-prefixed
 * group). Lombok generates the accessors, and its equals and hashCode ignore fields inherited from
 * DotConfBase. Only two setters are written by hand, and each routes a conf value through a custom
 * deserializer.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.Encrypted;
import com.splunk.dbx.model.converter.IdentityTypeDeserializer;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.secretsmanager.HashiCorpSecretsEngine;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Identity stanza under conf-identities. The encrypted fields hold ciphertext in the conf and are
 * decrypted when resolved with Encrypted.
 */
@ApiPath(baseUrl = "configs/conf-identities", entityId = "{0}")
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
public class IdentityConf extends DotConfBase {

    private String username;

    @Encrypted
    private String password;

    @Encrypted
    private String token;

    private String domainName;

    private boolean useWinAuth;

    private IdentityType identityType;

    private String protocolType;

    private String url;

    /**
     * Boxed, so a stanza without a port leaves null here instead of 0.
     */
    private Integer port;

    @Encrypted
    private String certificate;

    private String appId;

    private String safe;

    private String object;

    private HashiCorpSecretsEngine hashiCorpSecretsEngine;

    private String hashiCorpSecretsEnginePath;

    private String hashiCorpSecretPath;

    private String hashiCorpKeyName;

    private String hashiCorpRoleName;

    private String hashiCorpAuthMethodPath;

    @Encrypted
    private String hashiCorpRoleId;

    @Encrypted
    private String hashiCorpSecretId;

    /**
     * Boxed for the same reason as port: an unset frequency stays null.
     */
    private Integer syncFrequency;

    /**
     * Because this setter exists, Lombok generates none for useWinAuth, so Jackson always binds
     * the conf's 1 or 0 form through NumericBooleanDeserializer.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setUseWinAuth(boolean useWinAuth) {
        this.useWinAuth = useWinAuth;
    }

    /**
     * Lombok likewise skips this setter, and Jackson turns the conf's value into an IdentityType
     * with IdentityTypeDeserializer.
     */
    @JsonDeserialize(using = IdentityTypeDeserializer.class)
    public void setIdentityType(IdentityType identityType) {
        this.identityType = identityType;
    }
}
