/*
 * Builds the startup migration service with a fixed, ordered list of migrators that all share one
 * Splunk service connection. The interval migrators for legacy inputs and outputs come first, then
 * the legacy-to-modular-input migrators. Last come an upgrade encryption migration (AES-CBC to
 * AES-GCM) and a downgrade one (AES-GCM to AES-CBC). Each encryption migration pairs an identity
 * migrator and a keystore migrator under a manager backed by the single-stanza repository. The
 * manager's on-error setting, read once during the build, picks the fail-fast or fail-safe
 * variants. The passphrase is fetched once per list and shared by all four encryption migrators.
 */
package com.splunk.dbx.server.migration.startup;

import com.splunk.Service;
import com.splunk.dbx.crypto.AesCbcEncryptor;
import com.splunk.dbx.crypto.AesEncryptor;
import com.splunk.dbx.crypto.AesGcmEncryptor;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;
import com.splunk.dbx.model.conf.OnError;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.SingleStanzaRepository;
import com.splunk.dbx.model.repository.SingleStanzaRepositoryImpl;
import com.splunk.dbx.server.api.mapper.DbInputToModularInputMapperImpl;
import com.splunk.dbx.server.api.mapper.DbOutputToModularInputMapperImpl;
import com.splunk.dbx.server.validation.validator.ModularInputsIntervalValidator;
import com.splunk.dbx.utils.SecurityFilesGenerator;

import java.util.List;

public class StartupMigrationFactory {
    private final Service splunkService;
    private final EncryptionManager encryptionManager;
    /**
     * Shared by both encryption migration managers created below.
     */
    private final SingleStanzaRepository singleStanzaRepository;

    public StartupMigrationFactory(Service splunkService, EncryptionManager encryptionManager) {
        // Convenience constructor that builds the single-stanza repository from the same Splunk
        // service.
        this(splunkService, encryptionManager, new SingleStanzaRepositoryImpl(splunkService));
    }

    public StartupMigrationFactory(Service splunkService, EncryptionManager encryptionManager, SingleStanzaRepository singleStanzaRepository) {
        this.splunkService = splunkService;
        this.encryptionManager = encryptionManager;
        this.singleStanzaRepository = singleStanzaRepository;
    }

    public StartupMigrationService create() {
        // Each call builds a fresh set of migrators and repositories and re-reads the passphrase
        // and the on-error settings.
        return new StartupMigrationService(getMigrators());
    }

    private List<StartupMigrator> getMigrators() {
        String passphrase = encryptionManager.getPassphrase();

        // Order matters because the service runs these in list order. Interval values on the
        // legacy input and output confs are rewritten before the modular-input migrators read
        // those same confs, and the upgrade encryption migration runs before the downgrade one.
        // List.of gives an unmodifiable list and rejects null elements.
        return List.of(
                createInputIntervalMigrator(),
                createOutputIntervalMigrator(),
                createInputToModularInputMigrator(),
                createOutputToModularInputMigrator(),
                createUpgradeEncryptionMigrator(passphrase),
                createDowngradeEncryptionMigrator(passphrase)
        );
    }

    private StartupMigrator createInputToModularInputMigrator() {
        return new InputToModularInputMigrator(
                new DefaultConfigurationRepository<>(InputModularInputConf.class, splunkService),
                new DefaultConfigurationRepository<>(InputConf.class, splunkService),
                new DbInputToModularInputMapperImpl()
        );
    }

    private StartupMigrator createOutputToModularInputMigrator() {
        return new OutputToModularInputMigrator(
                new DefaultConfigurationRepository<>(OutputModularInputConf.class, splunkService),
                new DefaultConfigurationRepository<>(OutputConf.class, splunkService),
                new DbOutputToModularInputMapperImpl()
        );
    }

    private StartupMigrator createUpgradeEncryptionMigrator(String passphrase) {
        EncryptionMigrationManager upgradeEncryptionMigrationManager = new UpgradeEncryptionMigrationManager(singleStanzaRepository);
        // The on-error action is read here, at build time, so changing it later does not affect
        // migrators already built.
        OnError onError = upgradeEncryptionMigrationManager.getOnErrorAction();

        return new EncryptionMigrationService(
                createIdentityEncryptionMigrator(onError, new AesCbcEncryptor(), new AesGcmEncryptor(), passphrase),
                createKeystoreEncryptionMigrator(onError, new AesCbcEncryptor(), new AesGcmEncryptor(), passphrase),
                upgradeEncryptionMigrationManager
        );
    }

    private StartupMigrator createDowngradeEncryptionMigrator(String passphrase) {
        EncryptionMigrationManager downgradeEncryptionMigrationManager = new DowngradeEncryptionMigrationManager(singleStanzaRepository);
        OnError onError = downgradeEncryptionMigrationManager.getOnErrorAction();

        return new EncryptionMigrationService(
                createIdentityEncryptionMigrator(onError, new AesGcmEncryptor(), new AesCbcEncryptor(), passphrase),
                createKeystoreEncryptionMigrator(onError, new AesGcmEncryptor(), new AesCbcEncryptor(), passphrase),
                downgradeEncryptionMigrationManager
        );
    }

    private IdentityEncryptionMigrator createIdentityEncryptionMigrator(OnError onError,
                                                                        AesEncryptor fromEncryptor,
                                                                        AesEncryptor toEncryptor,
                                                                        String passphrase) {
        // Only FAIL_FAST selects the fail-fast variant; any other value, including null, falls
        // through to the fail-safe one.
        if (onError == OnError.FAIL_FAST) {
            return new IdentityEncryptionFailFastMigrator(
                    new DefaultConfigurationRepository<>(IdentityConf.class, splunkService),
                    fromEncryptor,
                    toEncryptor,
                    passphrase
            );
        }

        return new IdentityEncryptionFailSafeMigrator(
                new DefaultConfigurationRepository<>(IdentityConf.class, splunkService),
                fromEncryptor,
                toEncryptor,
                passphrase
        );
    }

    private KeystoreEncryptionMigrator createKeystoreEncryptionMigrator(OnError onError,
                                                                        AesEncryptor fromEncryptor,
                                                                        AesEncryptor toEncryptor,
                                                                        String passphrase) {
        if (onError == OnError.FAIL_FAST) {
            return new KeystoreEncryptionFailFastMigrator(
                    new SecurityFilesGenerator(splunkService),
                    fromEncryptor,
                    toEncryptor,
                    passphrase
            );
        }

        return new KeystoreEncryptionFailSafeMigrator(
                new SecurityFilesGenerator(splunkService),
                fromEncryptor,
                toEncryptor,
                passphrase
        );
    }

    private StartupMigrator createInputIntervalMigrator() {
        // The getter and setter references let one generic migrator read and rewrite the interval
        // field of either conf type, alongside the validator it is given.
        return new IntervalFromUnixToModularInputsCronMigrator<>(
                new DefaultConfigurationRepository<>(InputConf.class, splunkService),
                InputConf::getInterval,
                InputConf::setInterval,
                new ModularInputsIntervalValidator()
        );
    }

    private StartupMigrator createOutputIntervalMigrator() {
        // Same as the input variant, but over the legacy output confs.
        return new IntervalFromUnixToModularInputsCronMigrator<>(
                new DefaultConfigurationRepository<>(OutputConf.class, splunkService),
                OutputConf::getInterval,
                OutputConf::setInterval,
                new ModularInputsIntervalValidator()
        );
    }
}
