/*
 * Checks that AesGcmEncryptor decrypts its own ciphertext back to the plain text under the same
 * passphrase. It also checks that AesGcmEncryptor and AesCbcEncryptor each throw
 * GeneralSecurityException on the other's ciphertext, so one format is never read as the other.
 */
package com.splunk.dbx.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import org.junit.jupiter.api.Test;

class AesGcmEncryptorTest {

  private final AesGcmEncryptor gcm = new AesGcmEncryptor();
  private final AesCbcEncryptor cbc = new AesCbcEncryptor();

  @Test
  void decryptsItsOwnTextAndRefusesCbcText() throws Exception {
    assertEquals("s3cret", gcm.decrypt(gcm.encrypt("s3cret", "passphrase"), "passphrase"));

    String cbcText = cbc.encrypt("s3cret", "passphrase");
    assertThrows(GeneralSecurityException.class, () -> gcm.decrypt(cbcText, "passphrase"));
  }

  @Test
  void cbcRefusesGcmText() throws Exception {
    String gcmText = gcm.encrypt("s3cret", "passphrase");
    assertThrows(GeneralSecurityException.class, () -> cbc.decrypt(gcmText, "passphrase"));
  }
}
