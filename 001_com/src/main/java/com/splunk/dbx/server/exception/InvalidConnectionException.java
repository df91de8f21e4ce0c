/*
 * Signals an invalid database connection; a null or empty name appears as "<empty>", which also
 * keeps ImmutableMap from receiving a null value.
 */
package com.splunk.dbx.server.exception;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class InvalidConnectionException extends DbxRuntimeException {
    public InvalidConnectionException(String name) {
        super(MessageEnum.DATABASE_CONNECTION_INVALID_ERROR, ImmutableMap
                .of("name", Strings.isNullOrEmpty(name) ? "<empty>" : name));
    }
}
