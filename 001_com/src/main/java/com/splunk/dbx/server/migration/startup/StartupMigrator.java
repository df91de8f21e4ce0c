package com.splunk.dbx.server.migration.startup;

/**
 * A {@code StartupMigrator} represents a migrator to be run on application startup
 */
public interface StartupMigrator {
    /**
     * Do migration
     */
    void migrate();

    /**
     * Do rollback, need to be overridden by the implementation
     */
    default void rollback() {}
}
