/*
 * Runs each startup migrator once, in list order, between the start and finish log lines. An
 * exception from any migrator propagates, which skips the later migrators and the finished log.
 */
package com.splunk.dbx.server.migration.startup;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartupMigrationService {
    private final List<StartupMigrator> migrators;

    public StartupMigrationService(List<StartupMigrator> migrators) {
        this.migrators = migrators;
    }

    public void start() {
        log.info("feature=startup-migration action=migrate status=started");

        migrators.forEach(StartupMigrator::migrate);

        log.info("feature=startup-migration action=migrate status=finished");
    }

    public List<StartupMigrator> getMigrators() {
        // Returns a copy, so callers cannot change the list being run.
        return new ArrayList<>(migrators);
    }
}
