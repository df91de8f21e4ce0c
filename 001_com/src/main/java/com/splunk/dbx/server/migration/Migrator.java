package com.splunk.dbx.server.migration;

import com.splunk.dbx.server.exception.ConfMigrationFailException;

/**
 * Migrator migrates conf to fit latest version.
 */
public interface Migrator<R> {

    /**
     * Migrate conf to latest version of db connect, only updates, will not create in repository
     * This method is designed asynchronously
     *
     * @param inputConf conf to migrate
     * @return true if successfully migrated
     */
    boolean migrate(R inputConf) throws ConfMigrationFailException;

    /**
     * True while the named conf is locked, for example during a pending asynchronous update from
     * migration.
     */
    boolean isLocked(String name);
}
