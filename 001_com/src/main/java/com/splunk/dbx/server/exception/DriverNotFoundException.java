/*
 * Raises the driver version error message with the connection name under "connection" and the
 * driver type under "type".
 */
package com.splunk.dbx.server.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class DriverNotFoundException extends DbxRuntimeException {
    public DriverNotFoundException(String connection, String type) {
        super(MessageEnum.DRIVER_INVALID_VERSION_ERROR, ImmutableMap.of("connection", connection, "type", type));
    }
}
