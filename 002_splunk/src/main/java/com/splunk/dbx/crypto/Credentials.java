/*
 * Encrypts and decrypts strings with a passphrase read from the first line of an identity file,
 * handing its ASCII bytes to AESUtils. The constructor fixes the file path once, and each call
 * reopens the file, so edits to the file take effect without creating a new instance.
 */
package com.splunk.dbx.crypto;

import com.splunk.dbx.utils.StaticFilePathUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Credentials {
    private static final Logger logger = LoggerFactory.getLogger(Credentials.class);

    private final Path identityPath;

    /**
     * The path is chosen only here. If nothing exists at the configured path, the identity.dat
     * resource on the classpath is used, and later calls never check again.
     */
    public Credentials() {
        Path identityPath = StaticFilePathUtil.getIdentityPath();
        if (!Files.exists(identityPath)) {
            logger.debug("action=load_identity_file_from_classpath_for_testing");
            identityPath = Paths.get(loadIdentityFromClasspath());
        }
        this.identityPath = identityPath;
    }

    private String loadIdentityFromClasspath() {
        try {
            // Cutting the leading "file:" from the URI string leaves a filesystem path, so
            // file:/opt/app/identity.dat becomes /opt/app/identity.dat.
            return getClass().getClassLoader().getResource("identity.dat").toURI().toString().substring("file:".length());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public String encrypt(String plaintext) throws GeneralSecurityException {
        try (BufferedReader reader = new BufferedReader(new FileReader(identityPath.toFile()))) {
            logger.debug("action=encrypt_data secret_path={}", identityPath);
            // Only the first line is the passphrase, and FileReader decodes it with the platform
            // default charset.
            String passPhrase = reader.readLine();
            // An IOException is wrapped in a RuntimeException, while a GeneralSecurityException
            // from AESUtils propagates unchanged.
            return AESUtils.encrypt(plaintext, passPhrase.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            logger.error("Unable to encrypt data because secret cannot be read", e);
            throw new RuntimeException(e);
        }
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        try (BufferedReader reader = new BufferedReader(new FileReader(identityPath.toFile()))) {
            logger.debug("action=decrypt_data secret_path={}", identityPath);
            String passPhrase = reader.readLine();
            // Trimming removes surrounding whitespace, such as a trailing newline, that the Base64
            // decoder would otherwise reject.
            encrypted = encrypted.trim();
            return AESUtils.decrypt(encrypted, passPhrase.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            logger.error("Unable to decrypt data because secret cannot be read", e);
            throw new RuntimeException(e);
        }
    }
}
