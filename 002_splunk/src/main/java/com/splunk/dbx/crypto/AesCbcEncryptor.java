/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a passphrase, and
 * exchanges the result as Base64 text. encrypt picks a random 8-byte salt and derives the key and
 * IV from passphrase and salt with chained MD5. It then emits MAGIC, the salt and the ciphertext.
 * decrypt reads that same layout back, so both directions depend on this exact layout and
 * derivation.
 */
package com.splunk.dbx.crypto;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

@Deprecated(since = "3.12.0", forRemoval = true)
public class AesCbcEncryptor implements AesEncryptor {

  /**
   * Eight bytes that open every output; decrypt rejects any input that does not start with them.
   */
  static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.UTF_8);

  @Override
  public String encrypt(String plaintext, String pass)
      throws GeneralSecurityException {
    // A fresh salt on each call gives a different key, IV and output even for the same plaintext
    // and passphrase.
    byte[] salt = new byte[8];
    new SecureRandom().nextBytes(salt);

    KeyAndIV keyAndIV = makeKeyAndIV(pass.getBytes(StandardCharsets.UTF_8), salt);
    byte[] key = keyAndIV.key;
    byte[] iv = keyAndIV.iv;

    PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
    aes.init(true, ivAndKey);
    byte[] encrypted = cipherData(aes, plaintext.getBytes(StandardCharsets.UTF_8));

    // Layout: bytes 0-7 hold MAGIC, 8-15 the salt, and 16 onward the ciphertext. For 5 plaintext
    // bytes that is 16 + 16 = 32 bytes before Base64.
    return Base64.getEncoder().encodeToString(Bytes.concat(MAGIC, salt, encrypted));
  }

  @Override
  public String decrypt(String encrypted, String pass)
      throws GeneralSecurityException {

    byte[] inBytes = Base64.getDecoder().decode(encrypted);

    byte[] shouldBeMagic = Arrays.copyOfRange(inBytes, 0, MAGIC.length);

    if (!Arrays.equals(shouldBeMagic, MAGIC)) {
      throw new GeneralSecurityException("Only salted password is supported.");
    }

    byte[] salt = Arrays.copyOfRange(inBytes, MAGIC.length, MAGIC.length + 8);
    KeyAndIV keyAndIV = makeKeyAndIV(pass.getBytes(StandardCharsets.UTF_8), salt);
    byte[] key = keyAndIV.key;
    byte[] iv = keyAndIV.iv;

    PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
    aes.init(false, ivAndKey);
    // 16 is MAGIC.length plus the 8-byte salt, which is where the ciphertext starts.
    byte[] cipher = Arrays.copyOfRange(inBytes, 16, inBytes.length);
    // A wrong passphrase derives a different key, which generally fails the padding check here and
    // surfaces as GeneralSecurityException.
    byte[] clear = cipherData(aes, cipher);

    return new String(clear, StandardCharsets.UTF_8);
  }

  private byte[] cipherData(PaddedBufferedBlockCipher cipher, byte[] data)
      throws GeneralSecurityException {
    try {
      // getOutputSize is only an upper bound; processBytes and doFinal report how many bytes they
      // actually wrote, and only that many are copied out. Example: encrypting 5 bytes writes 0
      // and then 16, giving a 16-byte result under the default PKCS7 padding.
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
   * hash1 = MD5(pass+salt), hash2 = MD5(hash1+pass+salt) and iv = MD5(hash2+pass+salt). The key is
   * hash1 followed by hash2, 32 bytes in all, so AES runs with a 256-bit key and a 16-byte IV.
   */
  private KeyAndIV makeKeyAndIV(byte[] pass, byte[] salt) throws GeneralSecurityException {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");

      byte[] hash1 = md5.digest(Bytes.concat(pass, salt));
      byte[] hash2 = md5.digest(Bytes.concat(hash1, pass, salt));
      byte[] iv = md5.digest(Bytes.concat(hash2, pass, salt));
      byte[] key = Bytes.concat(hash1, hash2);

      return new KeyAndIV(key, iv);
    } catch (NoSuchAlgorithmException e) {
      throw new GeneralSecurityException(e);
    }
  }

  /**
   * Pairs the derived key and IV so makeKeyAndIV can return both together.
   */
  private static class KeyAndIV {

    final byte[] key;
    final byte[] iv;

    KeyAndIV(byte[] key, byte[] iv) {
      this.key = key;
      this.iv = iv;
    }
  }
}
