/*
 * Checked error using the CONF_WRITE_ERROR template; its single-entry "name" map accepts null but
 * rejects later puts.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import java.util.Collections;

public class ConfWriteException extends DbxException {
    public ConfWriteException(String name) {
        super(MessageEnum.CONF_WRITE_ERROR, Collections.singletonMap("name", name));
    }
}
