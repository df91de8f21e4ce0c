/*
 * Converts identities between IdentityConf and the API Identity model. Reading from configuration
 * fills the name from the title and leaves the password, token, certificate and HashiCorp role and
 * secret ids unset, so those values do not leave the stored form through this path. Writing back
 * copies every property, secrets included, and sets both title and name from the single name. Null
 * input gives null in both methods.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.server.api.model.Identity;

public class IdentityMapperImpl
    implements IdentityMapper
{

    @Override
    public Identity identityConfToIdentity(IdentityConf conf) {
        if ( conf == null ) {
            return null;
        }

        Identity identity = new Identity();

        // The conf's own name is not read; only its title reaches Identity.name.
        identity.setName( conf.getTitle() );
        identity.setIdentityType( conf.getIdentityType() );
        identity.setUsername( conf.getUsername() );
        identity.setDomainName( conf.getDomainName() );
        identity.setDisabled( conf.isDisabled() );
        identity.setUseWinAuth( conf.isUseWinAuth() );
        identity.setAcl( conf.getAcl() );
        identity.setProtocolType( conf.getProtocolType() );
        identity.setUrl( conf.getUrl() );
        identity.setPort( conf.getPort() );
        identity.setAppId( conf.getAppId() );
        identity.setSafe( conf.getSafe() );
        identity.setObject( conf.getObject() );
        identity.setHashiCorpSecretsEngine( conf.getHashiCorpSecretsEngine() );
        identity.setHashiCorpSecretsEnginePath( conf.getHashiCorpSecretsEnginePath() );
        identity.setHashiCorpSecretPath( conf.getHashiCorpSecretPath() );
        identity.setHashiCorpKeyName( conf.getHashiCorpKeyName() );
        identity.setHashiCorpRoleName( conf.getHashiCorpRoleName() );
        identity.setHashiCorpAuthMethodPath( conf.getHashiCorpAuthMethodPath() );
        identity.setSyncFrequency( conf.getSyncFrequency() );

        return identity;
    }

    @Override
    public IdentityConf identityToIdentityConf(Identity identity) {
        if ( identity == null ) {
            return null;
        }

        IdentityConf identityConf = new IdentityConf();

        // Title and name come from the same value, so a conf built here always has title equal to
        // name; for example, name ora_reader gives ora_reader for both.
        identityConf.setTitle( identity.getName() );
        identityConf.setName( identity.getName() );
        identityConf.setAcl( identity.getAcl() );
        // A null disabled flag skips the setter, so the conf keeps the value a new IdentityConf
        // starts with instead of receiving null.
        if ( identity.getDisabled() != null ) {
            identityConf.setDisabled( identity.getDisabled() );
        }
        identityConf.setUsername( identity.getUsername() );
        // Secrets are copied as given with no check, so an Identity sent without a password passes
        // null to the conf's password setter.
        identityConf.setPassword( identity.getPassword() );
        identityConf.setToken( identity.getToken() );
        identityConf.setDomainName( identity.getDomainName() );
        identityConf.setUseWinAuth( identity.isUseWinAuth() );
        identityConf.setIdentityType( identity.getIdentityType() );
        identityConf.setProtocolType( identity.getProtocolType() );
        identityConf.setUrl( identity.getUrl() );
        identityConf.setPort( identity.getPort() );
        identityConf.setCertificate( identity.getCertificate() );
        identityConf.setAppId( identity.getAppId() );
        identityConf.setSafe( identity.getSafe() );
        identityConf.setObject( identity.getObject() );
        identityConf.setHashiCorpSecretsEngine( identity.getHashiCorpSecretsEngine() );
        identityConf.setHashiCorpSecretsEnginePath( identity.getHashiCorpSecretsEnginePath() );
        identityConf.setHashiCorpSecretPath( identity.getHashiCorpSecretPath() );
        identityConf.setHashiCorpKeyName( identity.getHashiCorpKeyName() );
        identityConf.setHashiCorpRoleName( identity.getHashiCorpRoleName() );
        identityConf.setHashiCorpAuthMethodPath( identity.getHashiCorpAuthMethodPath() );
        identityConf.setHashiCorpRoleId( identity.getHashiCorpRoleId() );
        identityConf.setHashiCorpSecretId( identity.getHashiCorpSecretId() );
        identityConf.setSyncFrequency( identity.getSyncFrequency() );

        return identityConf;
    }
}
