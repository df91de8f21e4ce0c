/*
 * Unchecked error carrying SECURITY_URL_NOT_ALLOWED_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class UrlNotAllowedException extends DbxRuntimeException {
    public UrlNotAllowedException() {
        super(MessageEnum.SECURITY_URL_NOT_ALLOWED_ERROR);
    }

}
