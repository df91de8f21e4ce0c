/*
 * Encrypts and decrypts strings with a passphrase read from a file on every call, handing the
 * cipher work to an AesEncryptor. The shared instance uses AesGcmEncryptor and the standard
 * passphrase path; other instances can supply both. Because the passphrase is reread each time, a
 * replaced file takes effect on the next call.
 */
package com.splunk.dbx.crypto;

import com.splunk.dbx.utils.StaticFilePaths;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EncryptionManager {

  /**
   * Sentinel that getPassphrase returns when the passphrase file does not exist.
   */
  private static final String EMPTY_PASSPHRASE = "";

  private final Path passphrasePath;
  private final AesEncryptor aesEncryptor;

  public static EncryptionManager getInstance() {
    return EncryptionManagerHolder.instance;
  }

  // initialization-on-demand holder
  private static final class EncryptionManagerHolder {

    /**
     * Created on the first getInstance call; class initialization makes that creation happen once
     * across threads.
     */
    static final EncryptionManager instance = new EncryptionManager(
        new AesGcmEncryptor(),
        StaticFilePaths.getPassphrasePath()
    );
  }

  /*
  You can pass your own implementation of encryptor, and passphrase file path
   */
  public EncryptionManager(AesEncryptor aesEncryptor, Path passphrasePath) {
    this.aesEncryptor = aesEncryptor;
    this.passphrasePath = passphrasePath;
  }

  public String encrypt(String plaintext) {
    log.debug("feature=encryption-manager action=encrypt");
    String passphrase = getPassphrase();
    // A missing passphrase file stops encryption here with IllegalStateException rather than
    // encrypting without a passphrase.
    if (EMPTY_PASSPHRASE.equals(passphrase)) {
      log.error("feature=encryption-manager action=encrypt status=failed reason=empty-passphrase");
      throw new IllegalStateException("Passphrase is not available at " + passphrasePath);
    }
    try {
      return aesEncryptor.encrypt(plaintext, passphrase);
    } catch (GeneralSecurityException e) {
      log.error("feature=encryption-manager action=encrypt status=failed", e);
      // Checked cipher errors are wrapped unchecked, so callers of encrypt see RuntimeException,
      // while decrypt declares GeneralSecurityException.
      throw new RuntimeException(e);
    }
  }

  public String decrypt(String encrypted) throws GeneralSecurityException {
    log.debug("feature=encryption-manager action=decrypt");
    String passphrase = getPassphrase();
    // No passphrase check is made here, unlike encrypt. The input is trimmed, so whitespace or a
    // newline around stored text does not break Base64 decoding.
    return aesEncryptor.decrypt(encrypted.trim(), passphrase);
  }

  public String getPassphrase() {
    if (Files.exists(passphrasePath)) {
      try (BufferedReader reader = new BufferedReader(new FileReader(passphrasePath.toFile()))) {
        // Only the first line is used, without its line terminator; a read failure is logged and
        // rethrown unchecked.
        return reader.readLine();
      } catch (IOException e) {
        log.error("feature=encryption-manager action=read-passphrase path={} status=failed", passphrasePath, e);
        throw new RuntimeException(e);
      }
    }
    log.warn("feature=encryption-manager action=read-passphrase path={} status=not-found", passphrasePath);
    return EMPTY_PASSPHRASE;
  }

}
