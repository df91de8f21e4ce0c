/*
 * Unchecked error using the CONF_READ_ERROR template with one "name" argument; a null name makes
 * ImmutableMap.of throw.
 */
package com.splunk.dbx.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.message.MessageEnum;

public class ConfReadException extends DbxRuntimeException {
    public ConfReadException(String name) {
        super(MessageEnum.CONF_READ_ERROR, ImmutableMap.of("name", name));
    }
}
