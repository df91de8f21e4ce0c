/*
 * Lets a migration run check whether it is due, record that it finished and read its on-error
 * setting.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.model.conf.OnError;

public interface EncryptionMigrationManager {
    boolean shouldMigrate();

    void markAsDone();

    OnError getOnErrorAction();
}
