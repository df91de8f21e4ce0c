/*
 * Signals an encryption migration failure with a fixed message and no parameters.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class EncryptionMigrationException extends DbxRuntimeException {
    public EncryptionMigrationException() {
        super(MessageEnum.ENCRYPTION_MIGRATION_ERROR);
    }
}
