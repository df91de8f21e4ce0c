/*
 * Signals that a named configuration is in use, passing the name under the "name" message key.
 */
package com.splunk.dbx.server.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class ConfInUseException extends DbxRuntimeException {
    public ConfInUseException(String name) {
        super(MessageEnum.CONF_IN_USE_MSG, ImmutableMap.of("name", name));
    }
}
