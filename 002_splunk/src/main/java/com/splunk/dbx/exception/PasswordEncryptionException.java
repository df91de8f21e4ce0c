/*
 * Exception with no arguments that carries only the CONF_PASSWORD_ENCRYPT_ERROR message entry.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class PasswordEncryptionException extends DbxRuntimeException {

    public PasswordEncryptionException() {
        super(MessageEnum.CONF_PASSWORD_ENCRYPT_ERROR);
    }

}
