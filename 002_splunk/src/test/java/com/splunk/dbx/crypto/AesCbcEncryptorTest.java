package com.splunk.dbx.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class AesCbcEncryptorTest {

  private final AesCbcEncryptor encryptor = new AesCbcEncryptor();

  @Test
  void decryptsWhatItEncryptedAndRefusesUnsaltedText() throws Exception {
    String encrypted = encryptor.encrypt("s3cret-password", "passphrase");
    assertEquals("s3cret-password", encryptor.decrypt(encrypted, "passphrase"));

    String unsalted = Base64.getEncoder().encodeToString("NotSalted_0123456789abcdef".getBytes());
    assertThrows(GeneralSecurityException.class, () -> encryptor.decrypt(unsalted, "passphrase"));
  }
}
