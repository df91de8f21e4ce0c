/*
 * Unchecked error carrying CONF_CREDENTIALS_ENCRYPT_ERROR with an empty, mutable argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class CredentialsEncryptionException extends DbxRuntimeException {
  public CredentialsEncryptionException() {
    super(MessageEnum.CONF_CREDENTIALS_ENCRYPT_ERROR);
  }
}
