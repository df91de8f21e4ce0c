/*
 * Unchecked exception for secrets manager failures, carrying a message enum up to the DBX runtime
 * exception base.
 */
package com.splunk.dbx.server.secretsmanager;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class SecretsManagerException extends DbxRuntimeException {

    public SecretsManagerException(MessageEnum message) {
        super(message);
    }
}
