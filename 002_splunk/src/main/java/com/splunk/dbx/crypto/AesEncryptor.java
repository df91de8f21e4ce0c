/*
 * Contract for passphrase-based string encryption: decrypt must accept what encrypt returned for
 * the same passphrase.
 */
package com.splunk.dbx.crypto;

import java.security.GeneralSecurityException;

public interface AesEncryptor {

  String encrypt(String plaintext, String pass) throws GeneralSecurityException;

  String decrypt(String encrypted, String pass) throws GeneralSecurityException;
}
