/*
 * Encrypts and decrypts strings with AES in CBC mode with padding, using a key and IV derived from
 * a passphrase and an 8-byte random salt through chained MD5 digests. encrypt and decrypt share
 * one wire format: Base64 of the "Salted__" magic, then the salt, then the ciphertext. Both
 * rebuild the key and IV through makeKeyAndIV and run the cipher through cipherData.
 */
package com.splunk.dbx.crypto;

import com.google.common.primitives.Bytes;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * <p>
 * Utils for AES encryption and decryption.
 * </p>
 */
public final class AESUtils {
  /**
   * These eight ASCII bytes open every output. decrypt rejects input without them, and together
   * with the 8-byte salt they form the 16-byte header that is skipped before decryption.
   */
  private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);

  /**
   * @param plaintext clear text
   * @param pass      passphrase used to derive cipher key and iv bytes
   * @return Base64(Magic + salt + encrypted)
   * @throws GeneralSecurityException
   */
  public static String encrypt(String plaintext, byte[] pass) throws GeneralSecurityException {
    // A fresh salt on each call makes the same plaintext and pass give different output each time.
    // The salt is stored in clear so decrypt can derive the same key and IV.
    byte[] salt = new byte[8];
    new SecureRandom().nextBytes(salt);
    KeyAndIV keyAndIV = makeKeyAndIV(pass, salt);
    byte[] key = keyAndIV.key;
    byte[] iv = keyAndIV.iv;

    PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
        new CBCBlockCipher(new AESEngine()));
    aes.init(true, new ParametersWithIV(new KeyParameter(key), iv));
    try {
      byte[] encrypted = cipherData(aes, plaintext.getBytes("UTF-8"));

      // Output layout is 8 magic bytes, 8 salt bytes, then ciphertext in whole 16-byte blocks
      // because padding adds 1 to 16 bytes. For example, a 5-byte plaintext gives 16 ciphertext
      // bytes, 32 bytes in total, which is 44 Base64 characters.
      return Base64.getEncoder().encodeToString(Bytes.concat(MAGIC, salt, encrypted));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * @param encrypted base64 value
   * @param pass      passphrase used to derive cipher key and iv bytes
   * @return plaintext
   * @throws GeneralSecurityException
   */
  public static String decrypt(String encrypted, byte[] pass) throws GeneralSecurityException {
    // The basic Base64 decoder throws IllegalArgumentException on characters outside its alphabet,
    // including whitespace.
    byte[] inBytes = Base64.getDecoder().decode(encrypted);
    byte[] shouldBeMagic = Arrays.copyOfRange(inBytes, 0, MAGIC.length);
    if (!Arrays.equals(shouldBeMagic, MAGIC)) {
      throw new GeneralSecurityException("Only salted password is supported.");
    }
    // Bytes 8 to 15 hold the salt that encrypt wrote, so the same pass yields the same key and IV
    // here.
    byte[] salt = Arrays.copyOfRange(inBytes, MAGIC.length, MAGIC.length + 8);
    KeyAndIV keyAndIV = makeKeyAndIV(pass, salt);
    byte[] key = keyAndIV.key;
    byte[] iv = keyAndIV.iv;

    PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
        new CBCBlockCipher(new AESEngine()));
    // A wrong pass can show up as a padding failure in doFinal, which cipherData rethrows as
    // GeneralSecurityException.
    aes.init(false, new ParametersWithIV(new KeyParameter(key), iv));
    // Magic + salt = 16
    byte[] cipher = Arrays.copyOfRange(inBytes, 16, inBytes.length);
    byte[] clear = cipherData(aes, cipher);

    return new String(clear, StandardCharsets.UTF_8);
  }

  /**
   * getOutputSize gives only an upper bound, so the result is trimmed to the bytes actually
   * written by processBytes plus doFinal. doFinal adds padding when encrypting and strips it when
   * decrypting.
   */
  private static byte[] cipherData(PaddedBufferedBlockCipher cipher, byte[] data)
      throws GeneralSecurityException {
    try {
      byte[] outputBuffer = new byte[cipher.getOutputSize(data.length)];
      int length1 = cipher.processBytes(data, 0, data.length, outputBuffer, 0);
      int length2 = cipher.doFinal(outputBuffer, length1);
      byte[] result = new byte[length1 + length2];
      System.arraycopy(outputBuffer, 0, result, 0, result.length);

      return result;
    } catch (InvalidCipherTextException e) {
      throw new GeneralSecurityException(e);
    }
  }

  /**
   * hash1 = MD5(pass+salt), hash2 = MD5(hash1+pass+salt), iv = MD5(hash2+pass+salt). The key is
   * hash1+hash2, 32 bytes, so AES-256 is used, and the IV is 16 bytes, one AES block.
   */
  private static KeyAndIV makeKeyAndIV(byte[] pass, byte[] salt) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] hash1 = md5.digest(Bytes.concat(pass, salt));
      byte[] hash2 = md5.digest(Bytes.concat(hash1, pass, salt));
      byte[] iv = md5.digest(Bytes.concat(hash2, pass, salt));
      byte[] key = Bytes.concat(hash1, hash2);
      return new KeyAndIV(key, iv);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  private static class KeyAndIV {
    byte[] key;
    byte[] iv;

    KeyAndIV(byte[] key, byte[] iv) {
      this.key = key;
      this.iv = iv;
    }
  }
}
