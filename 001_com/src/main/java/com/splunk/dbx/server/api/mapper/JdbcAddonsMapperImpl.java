/*
 * Builds a JdbcAddons view from a JdbcAddonsConf by copying the id, display name, version and url;
 * null input yields null.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.JdbcAddonsConf;
import com.splunk.dbx.server.api.model.JdbcAddons;

public class JdbcAddonsMapperImpl
    implements JdbcAddonsMapper
{

    @Override
    public JdbcAddons map(JdbcAddonsConf conf) {
        if ( conf == null ) {
            return null;
        }

        JdbcAddons jdbcAddons = new JdbcAddons();

        jdbcAddons.setId( conf.getId() );
        jdbcAddons.setDisplayName( conf.getDisplayName() );
        jdbcAddons.setVersion( conf.getVersion() );
        jdbcAddons.setUrl( conf.getUrl() );

        return jdbcAddons;
    }
}
