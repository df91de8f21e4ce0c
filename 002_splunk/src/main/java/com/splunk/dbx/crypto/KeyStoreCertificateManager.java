/*
 * Adds, reads and removes trusted certificates in a JKS keystore file and copies each change into
 * a secret store. Every operation loads the whole keystore from disk and works on it in memory.
 * Writes then store it back and save the new file bytes, Base64-encoded, as the secret named
 * "keystore". Public reads and writes synchronize on this instance, so one load-modify-store cycle
 * finishes before the next begins.
 */
package com.splunk.dbx.crypto;

import com.splunk.dbx.model.conf.Secret;
import com.splunk.dbx.model.repository.SecretKvStoreRepository;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.StaticFilePaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KeyStoreCertificateManager {

  /**
   * Set at construction from the standard keystore path; every load and store uses this file.
   */
  private final File keyStoreFile;
  /**
   * Used only when SecurityFilesGenerator has no plain keystore password.
   */
  private final String defaultKeyStorePassword;
  private final SecretKvStoreRepository secretKVStoreRepository;
  private final SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator();

  public KeyStoreCertificateManager(String keyStorePassword,
      SecretKvStoreRepository secretKVStoreRepository) {
    this.keyStoreFile = StaticFilePaths.getKeyStorePath().toFile();
    this.defaultKeyStorePassword = keyStorePassword;
    this.secretKVStoreRepository = secretKVStoreRepository;
  }

  /**
   * Parses the text into an X.509 certificate before touching the keystore, so a malformed
   * certificate fails without changing the file.
   */
  public synchronized void addCertificateToKeyStore(String alias, String certificate)
      throws KeyStoreException, CertificateException {
    this.addCertificateToKeyStore(alias, convertStringToCert(certificate));
  }

  /**
   * Resolved on every load and store, so the file is opened with whichever password is in effect
   * at that moment.
   */
  public String getKeystorePassword() {
    return securityFilesGenerator.getPlainKeystorePassword().orElse(defaultKeyStorePassword);
  }

  /**
   * Runs under the lock of the public overload; setCertificateEntry overwrites a trusted
   * certificate already stored under the same alias.
   */
  private void addCertificateToKeyStore(String alias, Certificate certificate) throws
      KeyStoreException {
    KeyStore keyStore = getKeyStore();

    keyStore.setCertificateEntry(alias, certificate);
    writeStore(keyStore);
  }

  /**
   * Overwrites the keystore file, then reads that file back so the saved secret holds exactly the
   * bytes on disk.
   */
  private void writeStore(KeyStore keyStore) throws KeyStoreException {
    try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
      keyStore.store(out, getKeystorePassword().toCharArray());

      // always save the newest keystore state as a secret
      byte[] keystore = Files.readAllBytes(StaticFilePaths.getKeyStorePath());
      Secret keystoreSecret = new Secret("keystore",
          Base64.getEncoder().encodeToString(keystore));
      secretKVStoreRepository.saveSecret(keystoreSecret);
    } catch (IOException | CertificateException | NoSuchAlgorithmException e) {
      log.error("action=keystore_write_certificate message=can't write to keystore", e);
      // The cause is only logged; callers get a KeyStoreException with no message or cause.
      throw new KeyStoreException();
    }
  }

  public synchronized Certificate getCertificateFromKeyStore(String alias) throws KeyStoreException {
    KeyStore keyStore = getKeyStore();
    return keyStore.getCertificate(alias);
  }

  /**
   * Not synchronized itself, but it goes through the synchronized getter; an alias with no
   * certificate yields false.
   */
  public boolean isCertificateInTheKeyStore(String alias) throws KeyStoreException {
    return getCertificateFromKeyStore(alias) != null;
  }

  /**
   * Follows the same load, change and store cycle as adding, including the secret update.
   */
  public synchronized void deleteCertificateFromKeyStore(String alias) throws KeyStoreException {
    KeyStore keyStore = getKeyStore();
    keyStore.deleteEntry(alias);
    writeStore(keyStore);
  }

  /**
   * CertificateFactory accepts PEM text or DER bytes; the cast holds because an X.509 factory
   * returns X.509 certificates.
   */
  private X509Certificate convertStringToCert(String cert) throws CertificateException {
    try {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      InputStream inStream = new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8));
      return (X509Certificate) certificateFactory.generateCertificate(inStream);
    } catch (CertificateException e) {
      log.error(
          "action=convert_string_to_cert message=problem occurred while converting provided certificate");
      throw e;
    }
  }

  /**
   * A missing file, a wrong password, an unknown format or corrupt data all come out as a plain
   * KeyStoreException, with the specific cause only in the log.
   */
  private KeyStore getKeyStore() throws KeyStoreException {
    try (InputStream readStream = new FileInputStream(keyStoreFile)) {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      keyStore.load(readStream, getKeystorePassword().toCharArray());

      return keyStore;
    } catch (CertificateException e) {
      log.error("action=keystore_certificate_get message=failed to load keystore", e);
      throw new KeyStoreException();
    } catch (NoSuchAlgorithmException e) {
      log.error("action=keystore_certificate_get message=failed to load keystore, no such algorithm", e);
      throw new KeyStoreException();
    } catch (KeyStoreException e) {
      log.error("action=keystore_certificate_get message=can't get keystore instance", e);
      throw new KeyStoreException();
    } catch (IOException e) {
      log.error("action=keystore_certificate_get message=failed to read keystore from given path", e);
      throw new KeyStoreException();
    }
  }
}
