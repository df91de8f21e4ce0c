/*
 * Tracks the upgrade migration's state in a single configuration stanza and re-reads it on every
 * call instead of caching it. shouldMigrate is true only while the upgrade status is PENDING.
 * markAsDone writes a new conf carrying DONE as the upgrade status, and the on-error action comes
 * straight from the stored conf.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.model.conf.EncryptionMigrationConf;
import com.splunk.dbx.model.conf.MigrationStatus;
import com.splunk.dbx.model.conf.OnError;
import com.splunk.dbx.model.repository.SingleStanzaRepository;

public class UpgradeEncryptionMigrationManager implements EncryptionMigrationManager {
    private final SingleStanzaRepository singleStanzaRepository;

    public UpgradeEncryptionMigrationManager(SingleStanzaRepository singleStanzaRepository) {
        this.singleStanzaRepository = singleStanzaRepository;
    }

    @Override
    public boolean shouldMigrate() {
        EncryptionMigrationConf migration = getMigrationConfiguration();
        return migration.getUpgradeStatus() == MigrationStatus.PENDING;
    }

    @Override
    public void markAsDone() {
        // Only the upgrade status is set on this fresh conf before it is passed to updateConf.
        EncryptionMigrationConf migration = new EncryptionMigrationConf();
        migration.setUpgradeStatus(MigrationStatus.DONE);
        updateMigrationConfiguration(migration);
    }

    @Override
    public OnError getOnErrorAction() {
        EncryptionMigrationConf migration = getMigrationConfiguration();
        return migration.getOnError();
    }

    private EncryptionMigrationConf getMigrationConfiguration() {
        return singleStanzaRepository.getConf(EncryptionMigrationConf.class);
    }

    private void updateMigrationConfiguration(EncryptionMigrationConf migration) {
        singleStanzaRepository.updateConf(migration, EncryptionMigrationConf.class);
    }
}
