/*
 * Unchecked error carrying CONF_NOT_AUTHORIZED_MSG with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class NotAuthorizedException extends DbxRuntimeException {
    public NotAuthorizedException() {
        super(MessageEnum.CONF_NOT_AUTHORIZED_MSG);
    }
}
