/*
 * Unchecked error carrying CONF_INVALID_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class InvalidConfigurationException extends DbxRuntimeException {
    public InvalidConfigurationException() {
        super(MessageEnum.CONF_INVALID_ERROR);
    }
}
