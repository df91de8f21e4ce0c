/*
 * Encrypts and decrypts strings under a passphrase with AES-GCM, deriving a new key for every
 * message. encrypt draws a random salt and IV, has cipher derive the key, and prepends salt and IV
 * to the ciphertext. decrypt splits the decoded bytes at the same offsets, rebuilds the key from
 * the stored salt and lets GCM verify the tag. Instances hold no state.
 */
package com.splunk.dbx.crypto;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Output is Base64 of a random 16-byte salt, a random 12-byte IV, then the AES-256-GCM ciphertext
 * with its 16-byte tag. The key is PBKDF2-HMAC-SHA256 of the passphrase and salt. Text in any
 * other form, such as AesCbcEncryptor's, fails the tag check and is refused.
 */
public class AesGcmEncryptor implements AesEncryptor {

  private static final int SALT_LENGTH = 16;
  private static final int IV_LENGTH = 12;
  /**
   * Given in bits; TAG_BITS / 8 is the 16-byte tag that GCM appends to the ciphertext.
   */
  private static final int TAG_BITS = 128;
  private static final int KEY_BITS = 256;
  /**
   * decrypt relies on these same constants, so changing any of them makes all previously written
   * text undecryptable.
   */
  private static final int ITERATIONS = 10000;

  @Override
  public String encrypt(String plaintext, String pass) throws GeneralSecurityException {
    // Salt and IV are fresh on each call, so encrypting the same plaintext twice gives different
    // output.
    SecureRandom random = new SecureRandom();
    byte[] salt = new byte[SALT_LENGTH];
    random.nextBytes(salt);
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);

    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, pass, salt, iv)
        .doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(Bytes.concat(salt, iv, encrypted));
  }

  @Override
  public String decrypt(String encrypted, String pass) throws GeneralSecurityException {
    // Text that is not Base64 makes decode throw IllegalArgumentException, not
    // GeneralSecurityException.
    byte[] inBytes = Base64.getDecoder().decode(encrypted);
    // The minimum is 16 + 12 + 16 = 44 bytes, the size of an encrypted empty string; anything
    // shorter is refused before a key is derived.
    if (inBytes.length < SALT_LENGTH + IV_LENGTH + TAG_BITS / 8) {
      throw new GeneralSecurityException("Encrypted text is too short.");
    }
    byte[] salt = Arrays.copyOfRange(inBytes, 0, SALT_LENGTH);
    byte[] iv = Arrays.copyOfRange(inBytes, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
    // Ciphertext and tag start at offset 28. A wrong passphrase or altered bytes fail the tag
    // check in doFinal with AEADBadTagException.
    byte[] clear = cipher(Cipher.DECRYPT_MODE, pass, salt, iv)
        .doFinal(inBytes, SALT_LENGTH + IV_LENGTH, inBytes.length - SALT_LENGTH - IV_LENGTH);
    return new String(clear, StandardCharsets.UTF_8);
  }

  private Cipher cipher(int mode, String pass, byte[] salt, byte[] iv) throws GeneralSecurityException {
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    // 10000 iterations of PBKDF2 yield 256 bits, 32 bytes, so the key is AES-256.
    byte[] key = factory.generateSecret(new PBEKeySpec(pass.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
    return cipher;
  }
}
