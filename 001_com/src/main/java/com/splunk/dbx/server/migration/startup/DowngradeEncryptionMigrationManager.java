/*
 * Tracks the downgrade step of the encryption migration in one configuration stanza, read and
 * written through SingleStanzaRepository. shouldMigrate and getOnErrorAction read the stored
 * EncryptionMigrationConf on each call. markAsDone writes a new one with the downgrade status set
 * to DONE.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.dbx.model.conf.EncryptionMigrationConf;
import com.splunk.dbx.model.conf.MigrationStatus;
import com.splunk.dbx.model.conf.OnError;
import com.splunk.dbx.model.repository.SingleStanzaRepository;

public class DowngradeEncryptionMigrationManager implements EncryptionMigrationManager {

    private final SingleStanzaRepository singleStanzaRepository;

    public DowngradeEncryptionMigrationManager(SingleStanzaRepository singleStanzaRepository) {
        this.singleStanzaRepository = singleStanzaRepository;
    }

    @Override
    public boolean shouldMigrate() {
        EncryptionMigrationConf migration = getMigrationConfiguration();
        // Only PENDING triggers a migration; DONE or any other status returns false.
        return migration.getDowngradeStatus() == MigrationStatus.PENDING;
    }

    @Override
    public void markAsDone() {
        // A fresh object is built instead of the loaded one, so updateConf receives only the
        // fields set here.
        EncryptionMigrationConf migration = new EncryptionMigrationConf();
        migration.setDowngradeStatus(MigrationStatus.DONE);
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
