/*
 * Converts checkpoints between DbInputCheckpoint and DefaultCheckpoint. Each method builds a fresh
 * target and copies the same five properties in each direction: key, value, app version, column
 * type and timestamp. Because both methods copy this identical set, a round trip gives back those
 * five values, and no other property on either type is carried over.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.DbInputCheckpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;

public class DbInputCheckpointMapperImpl
    implements DbInputCheckpointMapper
{

    @Override
    public DefaultCheckpoint dbInputCheckpointToDefaultCheckpoint(DbInputCheckpoint conf) {
        // Null in gives null out, so callers must check the result rather than expect an empty
        // checkpoint.
        if ( conf == null ) {
            return null;
        }

        DefaultCheckpoint defaultCheckpoint = new DefaultCheckpoint();

        defaultCheckpoint.setKey( conf.getKey() );
        defaultCheckpoint.setValue( conf.getValue() );
        defaultCheckpoint.setAppVersion( conf.getAppVersion() );
        defaultCheckpoint.setColumnType( conf.getColumnType() );
        defaultCheckpoint.setTimestamp( conf.getTimestamp() );

        return defaultCheckpoint;
    }

    @Override
    public DbInputCheckpoint defaultCheckpointToDbInputCheckpoint(DefaultCheckpoint conf) {
        if ( conf == null ) {
            return null;
        }

        DbInputCheckpoint dbInputCheckpoint = new DbInputCheckpoint();

        dbInputCheckpoint.setKey( conf.getKey() );
        dbInputCheckpoint.setValue( conf.getValue() );
        dbInputCheckpoint.setAppVersion( conf.getAppVersion() );
        dbInputCheckpoint.setColumnType( conf.getColumnType() );
        dbInputCheckpoint.setTimestamp( conf.getTimestamp() );

        return dbInputCheckpoint;
    }
}
