/*
 * Checked error using the CONF_LOCKED_ERROR template and a "name" argument; the OpenAPI annotation
 * documents it as an HTTP 423 response.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collections;

@ApiResponses({
        @ApiResponse(responseCode = "423", description = "Entity is locked and cannot be modified/removed")
})
public class EntityLockedException extends DbxException {
    public EntityLockedException(String name) {
        super(MessageEnum.CONF_LOCKED_ERROR, Collections.singletonMap("name", name));
    }
}
