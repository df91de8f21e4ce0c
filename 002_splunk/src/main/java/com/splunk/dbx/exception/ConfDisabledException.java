/*
 * Unchecked error built on the CONF_DISABLED_MSG template with one "name" argument;
 * ImmutableMap.of throws on a null name.
 */
package com.splunk.dbx.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.message.MessageEnum;

public class ConfDisabledException extends DbxRuntimeException {
    public ConfDisabledException(String name) {
        super(MessageEnum.CONF_DISABLED_MSG, ImmutableMap.of("name", name));
    }
}
