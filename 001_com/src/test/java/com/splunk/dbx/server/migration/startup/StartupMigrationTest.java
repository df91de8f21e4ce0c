/*
 * Exercises the startup migrations. The first test starts a full task server on an app folder
 * holding confs in the old form and checks what comes out. The other two run
 * StartupMigrationFactory in this JVM against a HostStandIn to test the encryption upgrade's two
 * onError modes. oldForm writes a passphrase, a CBC-encrypted identity password and an upgrade
 * request. inProcessApp points SPLUNK_HOME at the temp home and adds a CBC-encrypted keystore
 * password. migrate seeds the KV Store secrets and runs the migrations. SPLUNK_HOME is a JVM-wide
 * property, so it is captured when each instance is built and put back after every test.
 */
package com.splunk.dbx.server.migration.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.splunk.Service;
import com.splunk.dbx.crypto.AesCbcEncryptor;
import com.splunk.dbx.crypto.AesGcmEncryptor;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.conf.EncryptionMigrationConf;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;
import com.splunk.dbx.model.conf.MigrationStatus;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.SingleStanzaRepositoryImpl;
import com.splunk.dbx.server.TaskServerHarness;
import com.splunk.dbx.server.exception.EncryptionMigrationException;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.StaticFilePaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostStandIn;

class StartupMigrationTest {

    /**
     * Written to keystore/identity.dat, and every CBC and GCM value in these tests is encrypted
     * and decrypted with it.
     */
    private static final String PASSPHRASE = "old-passphrase";

    @TempDir
    Path home;

    /**
     * Captured before any test changes the property, so restoreSplunkHome can put the earlier
     * value back.
     */
    private final String splunkHome = System.getProperty("SPLUNK_HOME");

    @AfterEach
    void restoreSplunkHome() {
        System.setProperty("SPLUNK_HOME", splunkHome);
    }

    @Test
    void aConfInTheOldFormComesOutMigratedAfterAStart() throws Exception {
        Path app = oldForm(TaskServerHarness.appFolder(home), "FAIL_FAST");
        Files.writeString(app.resolve("local/db_inputs.conf"),
                "[sales]\nconnection = pg\nmode = batch\nquery = SELECT 1\ninterval = 5/10 * * * *\n");
        Files.writeString(app.resolve("local/db_outputs.conf"), "[copy]\nconnection = pg\ntable_name = t\ninterval = 3/7 * * * *\n");
        try (TaskServerHarness server = TaskServerHarness.start(home)) {
            Service service = TaskServerHarness.service(server.host());
            // The old interval "5/10 * * * *" is expected to read "5-59/10 * * * *": the
            // start/step form becomes an explicit range up to 59 with the same step of 10.
            // Likewise "3/7" becomes "3-59/7". Each interval is checked on both the conf and its
            // modular-input twin.
            assertEquals("5-59/10 * * * *", get(service, InputConf.class, "sales").getInterval());
            assertEquals("5-59/10 * * * *", get(service, InputModularInputConf.class, "sales").getInterval());
            assertEquals("3-59/7 * * * *", get(service, OutputConf.class, "copy").getInterval());
            assertEquals("3-59/7 * * * *", get(service, OutputModularInputConf.class, "copy").getInterval());
            // The CBC password of "good" must now decrypt with AesGcmEncryptor, and the upgrade
            // must be marked DONE.
            assertEquals("s3crét", new AesGcmEncryptor().decrypt(get(service, IdentityConf.class, "good").getPassword(), PASSPHRASE));
            assertEquals(MigrationStatus.DONE, new SingleStanzaRepositoryImpl(service).getConf(EncryptionMigrationConf.class).getUpgradeStatus());
        }
    }

    @Test
    void failFastRollsTheKeystorePasswordAndTheMigratedIdentitiesBack() throws Exception {
        // "bad" is a hashicorp identity whose role id is not an encrypted value, so the upgrade
        // meets an identity it cannot convert.
        Path app = oldForm(inProcessApp(), "FAIL_FAST");
        Files.writeString(app.resolve("local/identities.conf"), "\n[bad]\nidentityType = hashicorp\nhashiCorpRoleId = not-encrypted\n",
                StandardOpenOption.APPEND);
        try (HostStandIn host = HostStandIn.start(home, 0, TaskServerHarness.SESSION_KEY)) {
            Service service = TaskServerHarness.service(host);
            // With FAIL_FAST the migration throws, and everything it had changed is expected back
            // in CBC form with the upgrade still PENDING.
            assertThrows(EncryptionMigrationException.class, () -> migrate(service));

            assertEquals("s3crét", new AesCbcEncryptor().decrypt(get(service, IdentityConf.class, "good").getPassword(), PASSPHRASE));
            assertEquals("keystore-pw", new AesCbcEncryptor().decrypt(Files.readString(StaticFilePaths.getKeyStorePasswordPath()), PASSPHRASE));
            assertEquals(MigrationStatus.PENDING, new SingleStanzaRepositoryImpl(service).getConf(EncryptionMigrationConf.class).getUpgradeStatus());
        }
    }

    @Test
    void failSafeUpgradesWhatItCanAndTheDowngradeTakesItBack() throws Exception {
        // With FAIL_SAFE the migration does not throw: "good" and the keystore password move to
        // GCM, while "bad" keeps its role id as it was.
        Path app = oldForm(inProcessApp(), "FAIL_SAFE");
        Files.writeString(app.resolve("local/identities.conf"), "\n[bad]\nidentityType = hashicorp\nhashiCorpRoleId = not-encrypted\n",
                StandardOpenOption.APPEND);
        try (HostStandIn host = HostStandIn.start(home, 0, TaskServerHarness.SESSION_KEY)) {
            Service service = TaskServerHarness.service(host);
            migrate(service);
            assertEquals("s3crét", new AesGcmEncryptor().decrypt(get(service, IdentityConf.class, "good").getPassword(), PASSPHRASE));
            assertEquals("keystore-pw", new AesGcmEncryptor().decrypt(Files.readString(StaticFilePaths.getKeyStorePasswordPath()), PASSPHRASE));
            assertEquals("not-encrypted", get(service, IdentityConf.class, "bad").getHashiCorpRoleId());

            // Replacing dbx-migration.conf with only a downgrade request makes the second run turn
            // both values back into CBC and mark the downgrade DONE.
            Files.writeString(app.resolve("local/dbx-migration.conf"), "[encryption]\ndowngrade = PENDING\n");
            migrate(service);
            assertEquals("s3crét", new AesCbcEncryptor().decrypt(get(service, IdentityConf.class, "good").getPassword(), PASSPHRASE));
            assertEquals("keystore-pw", new AesCbcEncryptor().decrypt(Files.readString(StaticFilePaths.getKeyStorePasswordPath()), PASSPHRASE));
            assertEquals(MigrationStatus.DONE, new SingleStanzaRepositoryImpl(service).getConf(EncryptionMigrationConf.class).getDowngradeStatus());
        }
    }

    /** An identity password and the keystore password in the CBC form, the upgrade asked for with the given mode. */
    private static Path oldForm(Path app, String onError) throws Exception {
        // keystore/ holds identity.dat with the passphrase; local/ holds the confs the migration
        // reads.
        Files.createDirectories(app.resolve("keystore"));
        Files.createDirectories(app.resolve("local"));
        Files.writeString(app.resolve("keystore/identity.dat"), PASSPHRASE);
        // onError is "FAIL_FAST" or "FAIL_SAFE" in these tests, and it selects how the upgrade
        // reacts to an identity it cannot convert.
        Files.writeString(app.resolve("local/dbx-migration.conf"), "[encryption]\nupgrade = PENDING\nonError = " + onError + "\n");
        Files.writeString(app.resolve("local/identities.conf"),
                "[good]\nusername = postgres\npassword = " + new AesCbcEncryptor().encrypt("s3crét", PASSPHRASE) + "\n");
        return app;
    }

    private Path inProcessApp() throws Exception {
        // Set first so that StaticFilePaths, used by migrate and by the asserts, resolves under
        // the temp home.
        System.setProperty("SPLUNK_HOME", home.toString());
        Path app = TaskServerHarness.appFolder(home);
        Files.createDirectories(app.resolve("local"));
        // Stores "keystore-pw" CBC-encrypted with the same passphrase that oldForm writes.
        Files.writeString(app.resolve("local/secrets.conf"), new AesCbcEncryptor().encrypt("keystore-pw", PASSPHRASE));
        return app;
    }

    private void migrate(Service service) throws Exception {
        // The KV Store secrets are initialised before the migrations run. The EncryptionManager
        // gets AesGcmEncryptor and the passphrase path.
        new SecurityFilesGenerator(service).initializeSecretsInKvStore();
        new StartupMigrationFactory(service, new EncryptionManager(new AesGcmEncryptor(), StaticFilePaths.getPassphrasePath()))
                .create().start();
    }

    private static <T extends DotConfBase> T get(Service service, Class<T> type, String name) {
        // A missing stanza makes orElseThrow fail the test with NoSuchElementException.
        return new DefaultConfigurationRepository<>(type, service).get(name).orElseThrow();
    }
}
