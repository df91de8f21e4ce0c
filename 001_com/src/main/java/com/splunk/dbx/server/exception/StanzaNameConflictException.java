/*
 * Signals that a stanza name is already taken, passing the entity type under "type"; the Swagger
 * annotation documents this as an HTTP 409 response in the generated API description.
 */
package com.splunk.dbx.server.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

@ApiResponses(@ApiResponse(responseCode = "409", description = "An entity with the same name already exists"))
public class StanzaNameConflictException extends DbxRuntimeException {
    public StanzaNameConflictException(String type) {
        super(MessageEnum.CONF_STANZA_NAME_CONFLICT_ERROR, ImmutableMap.of("type", type));
    }
}
