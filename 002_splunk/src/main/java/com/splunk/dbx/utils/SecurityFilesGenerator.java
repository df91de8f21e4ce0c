/*
 * Sets up the DB Connect secrets both on local disk and in the KV Store. There are three: an
 * identity passphrase file, a JKS keystore, and the keystore password encrypted through
 * EncryptionManager. generate() first makes sure the "secret" KV Store collection exists. If the
 * store already holds all three secrets, they are written out to the three files. Otherwise this
 * process takes a file lock, creates or reuses the local files, and publishes them to the store.
 * changeKeystorePassword and syncKeystoreEncryptedPassword later keep the password file, the
 * keystore and the store copies in step.
 */
package com.splunk.dbx.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.Service;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.KvStoreCollection;
import com.splunk.dbx.model.conf.Secret;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.model.repository.SecretKvStoreRepository;
import com.splunk.dbx.splunkclient.Namespace;
import com.splunk.modularinput.EventWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityFilesGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SecurityFilesGenerator.class);
    /**
     * Resource name that findSecret passes to NotFoundException when a secret is missing.
     */
    public static final String SECRET = "secret";
    private final Service service;
    /**
     * The file path with ".lock" appended also serves as the setup lock in setupSecretsFromFiles.
     */
    private final Path passphrasePath;
    private final Path keystorePath;
    private final Path keystorePasswordPath;
    private final EventWriter eventWriter;
    private final SecretKvStoreRepository secretKVStoreRepository;
    private final EncryptionManager encryptionManager;

    public SecurityFilesGenerator() {
        this(null);
    }

    public SecurityFilesGenerator(Service service) {
        this(service, null);
    }

    /**
     * Takes the three file paths from StaticFilePaths and the shared EncryptionManager instance.
     */
    public SecurityFilesGenerator(Service service, EventWriter eventWriter) {
        this(service,
                StaticFilePaths.getPassphrasePath(),
                StaticFilePaths.getKeyStorePath(),
                StaticFilePaths.getKeyStorePasswordPath(),
                EncryptionManager.getInstance(),
                eventWriter);
    }

    public SecurityFilesGenerator(Service service,
                                  Path passphrasePath,
                                  Path keystorePath,
                                  Path keystorePasswordPath,
                                  EncryptionManager encryptionManager,
                                  EventWriter eventWriter) {
        this.service = service;
        this.passphrasePath = passphrasePath;
        this.keystorePath = keystorePath;
        this.keystorePasswordPath = keystorePasswordPath;
        this.encryptionManager = encryptionManager;
        this.eventWriter = eventWriter;
        // Built on the same service, so secrets go to the KV Store this generator talks to.
        this.secretKVStoreRepository = new SecretKvStoreRepository(service);
    }

    /**
     * When upgrade to new version the <password> is the one generated in previous
     * version and stored on disk. Otherwise, pass null value for <password> which will generate new password for it.
     */
    public void generate(String oldPassword) throws IOException {
        // The collection has to exist before its secrets can be read.
        initializeSecretsInKvStore();

        List<Secret> secrets = getSecretsFromKvStore();
        // getSecretsFromKvStore returns either an empty list or at least three entries. Exactly
        // three are copied to disk. Any other count, meaning an empty store or more than three
        // entries, sends setup down the local-file path.
        if (secrets.size() == 3) {
            setupSecretsFromKvStore(secrets);
        } else {
            setupSecretsFromFiles(oldPassword);
        }
    }

    /**
     * All three secrets are looked up before anything is written, so a missing one throws
     * NotFoundException with no file changed.
     */
    public void dumpSecretConfig(List<Secret> secrets) throws IOException, NotFoundException {
        // identity
        Secret identity = findSecret(secrets, "identity");
        // keystore_password
        Secret keystorePassword = findSecret(secrets, "keystore_password");
        // keystore
        Secret keystore = findSecret(secrets, "keystore");

        // dump identity
        if (!Files.exists(passphrasePath)) {
            // The parent directory is created only when the file itself is absent. Files.write
            // then creates the file or truncates it.
            Files.createDirectories(passphrasePath.getParent());
        }
        // getBytes() uses the platform default charset here.
        Files.write(passphrasePath, identity.getValue().getBytes());

        // dump keystore_password
        saveKeystorePasswordToFile(keystorePassword.getValue());

        // dump keystore
        if (!Files.exists(keystorePath)) {
            Files.createDirectories(keystorePath.getParent());
        }
        // The store keeps the keystore as Base64 text, and it is decoded back to raw JKS bytes
        // here.
        Files.write(keystorePath, Base64.getDecoder().decode(keystore.getValue()));
    }

    /**
     * Creates an empty JKS keystore protected by the given password, but only when no file is at
     * keystorePath. An existing keystore is kept whatever its password is.
     */
    public void generateKeyStore(String password) throws IOException {
        if (!Files.exists(keystorePath)) {
            eventWriter.log(EventWriter.INFO, String.format("action=try_to_create_new_keystore, keystore=%s",
                    keystorePath));
            Files.createDirectories(keystorePath.getParent());
            // createFile throws FileAlreadyExistsException, outside the try below, if the file
            // appears after the existence check.
            Files.createFile(keystorePath);
            try (OutputStream stream = Files.newOutputStream(keystorePath)) {
                writeKeystore(password, stream);
                eventWriter.log(EventWriter.INFO, "action=create_new_keystore_succeed");
            } catch (Exception e) {
                eventWriter.log(EventWriter.ERROR, String.format("action=create_new_keystore_failed error=%s",
                        e.getMessage()));
                // A failed write removes the partial file, so a later call makes the keystore
                // again instead of reusing a broken one.
                Files.delete(keystorePath);
            }
        } else {
            eventWriter.log(EventWriter.INFO, "action=reuse_existing_keystore");
        }
    }

    /**
     * Returns the identity as ASCII bytes. When the file is new these are 32 random bytes in
     * Base64, which is 44 characters. When the file already exists they are its first line.
     */
    public byte[] generatePassphraseFile() {
        byte[] content;
        if (!Files.exists(passphrasePath)) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            try {
                Files.createDirectories(passphrasePath.getParent());
                content = Base64.getEncoder().encode(bytes);
                Files.write(passphrasePath, content);
                eventWriter.log(EventWriter.INFO, "action=generate_identity_key_succeed");
            } catch (IOException e) {
                eventWriter.log(EventWriter.ERROR, String.format("action=generate_identity_key_failed%n%s",
                        ExceptionUtils.getStackTrace(e)));
                // The failure is logged and then thrown again unchecked, so no bytes are returned.
                throw new RuntimeException(e);
            }
        } else {
            content = loadPassphraseFromFile();
        }
        return content;
    }

    /**
     * Writes a password that is already encrypted to both the file and the KV Store. The keystore
     * file itself is not re-keyed here.
     */
    public void syncKeystoreEncryptedPassword(String encryptedPassword) throws JsonProcessingException {
        saveKeystorePasswordToFile(encryptedPassword);
        secretKVStoreRepository.saveSecret(new Secret("keystore_password", encryptedPassword));
    }

    public void changeKeystorePassword(String newPassword) throws IOException {
        // When there is no password file, the old password tried is the fixed default given to
        // orElse.
        String oldPassword = getPlainKeystorePassword().orElse("changeme!");
        // The keystore is rewritten first, so saveKeystoreSecretsToKvStore below publishes the
        // keystore bytes that match the new password.
        recreateKeystore(oldPassword, newPassword);
        String encryptedPassword = encryptionManager.encrypt(newPassword);
        saveKeystorePasswordToFile(encryptedPassword);
        saveKeystoreSecretsToKvStore(encryptedPassword);
    }

    /**
     * Writes the encrypted text as US-ASCII and replaces any earlier content. IO errors are thrown
     * as RuntimeException.
     */
    public void saveKeystorePasswordToFile(String encryptedPassword) {
        try {
            if (!Files.exists(keystorePasswordPath)) {
                Files.createDirectories(keystorePasswordPath.getParent());
            }
            Files.writeString(keystorePasswordPath, encryptedPassword, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the encrypted password file and decrypts it. Returns empty when the file is absent,
     * and throws unchecked when decryption fails.
     */
    public Optional<String> getPlainKeystorePassword() {
        Optional<String> keystorePasswordOptional = getKeystorePassword();

        if (keystorePasswordOptional.isPresent()) {
            try {
                return Optional.of(encryptionManager.decrypt(keystorePasswordOptional.get()));
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        } else {
            return Optional.empty();
        }
    }

    public Optional<String> getKeystorePassword() {
        if (Files.exists(keystorePasswordPath)) {
            try (BufferedReader reader = new BufferedReader(new FileReader(keystorePasswordPath.toFile()))) {
                // Only the first line is used. For an empty file readLine returns null, and
                // Optional.of then throws NullPointerException.
                return Optional.of(reader.readLine());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return Optional.empty();
    }

    /**
     * Makes sure a KV Store collection named "secret" exists in the DB Connect app. If the lookup
     * throws or returns null, the collection is created with string fields _key and value.
     */
    public void initializeSecretsInKvStore() {
        logger.info("Initializing secret kv store collection");
        EntityCollection<Entity> collection = getEntityCollection();
        Entity secret = null;

        try {
            secret = collection.get("secret");
        } catch (Exception e) {
            logger.info("secret KV Store not found", e);
        }
        if (secret == null) {
            logger.info("secret KV Store not found, creating");
            Entity entity = collection.create("secret");
            HashMap<String, Object> fields = new HashMap<>();
            // Each field is declared on the new collection as a field.<name> entry whose value is
            // its type.
            fields.put("field._key", "string");
            fields.put("field.value", "string");
            entity.update(fields);
        } else {
            logger.info("secret KV Store found, store={}", secret);
        }
    }

    public void setupSecretsFromFiles(String oldPassword) throws IOException {
        eventWriter.log(EventWriter.INFO, "No secret found");
        // The ".lock" file next to the passphrase serializes setup across processes. Append mode
        // leaves any existing content alone. The file is kept in place so that every process
        // locks the same file.
        Files.createDirectories(passphrasePath.getParent());
        // Closing the channel at the end of this block releases this process's lock.
        try (FileOutputStream fileOutputStream =
                        new FileOutputStream(passphrasePath.toFile().getAbsolutePath() + ".lock", true);
                FileChannel fileChannel = fileOutputStream.getChannel()) {
            // Starts as the caller's password from an earlier install, and is replaced below by
            // the password on disk when one exists.
            String keyStorePassword = oldPassword;
            while (true) {
                // tryLock returns null while another process holds the lock, so the loop polls
                // every 100 ms until it gets the lock.
                if (fileChannel.tryLock() != null) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.error("Sleep interrupted", e);
                    // Restores the interrupt flag and gives up the wait.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for the setup lock", e);
                }
            }

            // The passphrase must exist before the keystore password is encrypted with it.
            generatePassphraseFile();
            // A readable password file takes precedence over oldPassword.
            Optional<String> keyStorePasswordOptional = getPlainKeystorePassword();
            if (keyStorePasswordOptional.isPresent()) {
                keyStorePassword = keyStorePasswordOptional.get();
            } else {
                SecureRandom secureRandom = new SecureRandom();
                // The range '0' to 'z', filtered to letters and digits, leaves 62 characters, and
                // 12 of them are drawn with SecureRandom.
                RandomStringGenerator randomStringGenerator = new RandomStringGenerator.Builder()
                        .withinRange('0', 'z')
                        .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
                        .usingRandom(secureRandom::nextInt)
                        .build();
                String newPassword = randomStringGenerator.generate(12);

                // Re-keys an existing keystore from the caller's old password to the new one. When
                // there is no keystore file, nothing happens.
                recreateKeystore(keyStorePassword, newPassword);
                try {
                    saveKeystorePasswordToFile(encryptionManager.encrypt(newPassword));
                    keyStorePassword = newPassword;
                } catch (Exception e) {
                    logger.error("action=save-keystore-password-to-file status=failed", e);
                    // When the encrypted password can't be saved, the keystore is switched back to
                    // the old password, so it still matches keyStorePassword, which stays
                    // unchanged.
                    recreateKeystore(newPassword, keyStorePassword);
                }
            }

            // Creates the keystore only if it is still absent. Then identity and keystore are
            // published to the KV Store, the password as the file holds it (the sync job compares
            // the two texts, and each encryption gives another text).
            generateKeyStore(keyStorePassword);
            savePassphraseSecretToKvStore();
            // The orElse argument is encrypted either way, but it is used only when the password
            // file is missing.
            saveKeystoreSecretsToKvStore(getKeystorePassword().orElse(encryptionManager.encrypt(keyStorePassword)));
        }
    }

    /**
     * Gets a collection handle at the path from KvStoreCollection's ApiPath annotation, in the DB
     * Connect app with owner nobody.
     */
    private EntityCollection<Entity> getEntityCollection() {
        Namespace dbxNamespace = new Namespace(Namespace.OWNER_NOBODY, Namespace.APP_DBX);
        return new EntityBuilder(service)
                .with(KvStoreCollection.class.getAnnotation(ApiPath.class))
                .with(dbxNamespace)
                .buildCollection();
    }

    /**
     * Publishes the current keystore file as Base64 text along with the given encrypted password.
     * The keystore must already exist, or readAllBytes throws.
     */
    private void saveKeystoreSecretsToKvStore(String encryptedPassword) throws IOException {

        byte[] keystoreBytes = Files.readAllBytes(keystorePath);
        Secret secretKeystore = new Secret("keystore", Base64.getEncoder().encodeToString(keystoreBytes));
        Secret secretKeystorePassword = new Secret("keystore_password", encryptedPassword);
        secretKVStoreRepository.saveSecret(secretKeystore);
        secretKVStoreRepository.saveSecret(secretKeystorePassword);
    }

    /**
     * Loads the JKS keystore with the old password and stores it again under the new one, and
     * skips a missing file. Keystore, algorithm and certificate errors are only logged. IO errors
     * propagate, and KeyStore.load reports a wrong old password as one of them.
     */
    private void recreateKeystore(String oldPassword, String newPassword) throws IOException {
        if (Files.exists(keystorePath)) {
            try {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                try (InputStream in = Files.newInputStream(keystorePath)) {
                    keyStore.load(in, oldPassword.toCharArray());
                }
                // The file has been read and closed before newOutputStream truncates it for the
                // rewrite.
                try (OutputStream out = Files.newOutputStream(keystorePath)) {
                    keyStore.store(out, newPassword.toCharArray());
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
                logger.error("action=change keystore password failed", e);
            }
        }
    }

    private byte[] loadPassphraseFromFile() {
        eventWriter.log(EventWriter.INFO, "action=identity_key_exists");
        try (BufferedReader reader = new BufferedReader(new FileReader(passphrasePath.toFile()))) {
            // Only the first line is used. Read failures and an empty file (null line) are logged
            // and rethrown unchecked.
            String passPhrase = reader.readLine();
            // US-ASCII matches the Base64 text that generatePassphraseFile writes, so both
            // branches return bytes of the same kind.
            return passPhrase.getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            eventWriter.log(EventWriter.ERROR, String.format("action=loading_identity_key_failed%n%s",
                    ExceptionUtils.getStackTrace(e)));
            throw new RuntimeException(e);
        }
    }

    private void writeKeystore(String password, OutputStream outputStream)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Keystore type names are matched case-insensitively, so this is the same JKS type that
        // recreateKeystore uses.
        KeyStore keyStore = KeyStore.getInstance("jks");
        // load(null, null) starts an empty keystore, which store then writes out protected by the
        // password.
        keyStore.load(null, null);
        keyStore.store(outputStream, password.toCharArray());
    }

    /**
     * Polls once a second, with no time limit, while the store holds some but fewer than three
     * secrets, since setupSecretsFromFiles saves them one at a time. An empty store returns at
     * once.
     */
    private List<Secret> getSecretsFromKvStore() throws IOException {
        List<Secret> secrets = secretKVStoreRepository.getSecrets();
        while (!secrets.isEmpty() && secrets.size() < 3) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("Sleep interrupted", e);
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the secrets", e);
            }

            secrets = secretKVStoreRepository.getSecrets();
        }
        return secrets;
    }

    private void savePassphraseSecretToKvStore() throws JsonProcessingException {
        // Here the passphrase file already exists from earlier in setup, so this call only reads
        // it.
        byte[] generatedIdentity = generatePassphraseFile();
        Secret secretIdentity = new Secret("identity", new String(generatedIdentity, StandardCharsets.US_ASCII));
        secretKVStoreRepository.saveSecret(secretIdentity);
    }

    private void setupSecretsFromKvStore(List<Secret> secrets) throws IOException {
        eventWriter.log(EventWriter.INFO, "Found secret");
        try {
            dumpSecretConfig(secrets);
        } catch (NotFoundException e) {
            logger.error("action=dump_secret_config message=Unable to setup the secrets configuration from KV store");
        }
    }

    /**
     * Returns the first secret whose key matches, and later duplicates are ignored.
     */
    private Secret findSecret(List<Secret> secrets, String secretType) throws NotFoundException {
        return secrets.stream()
                .filter(secret -> secretType.equals(secret.getKey()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(SECRET, secretType));
    }
}
