/*
 * Turns a DbxException into a JSON error body whose HTTP status comes from the exception class's
 * own ApiResponses annotation. DbxRuntimeExceptionMapper passes its values to the same static
 * helper.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.exception.DbxException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.server.DbxError;
import com.splunk.dbx.server.api.model.ErrorMessage;

import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * The project's checked errors as DbxError bodies, with the status their class documents in its
 * {@code @ApiResponses} (NotFound 404, EntityLocked 423, …), else 500.
 */
@Provider
public class DbxExceptionMapper implements ExceptionMapper<DbxException> {

    @Override
    public Response toResponse(DbxException exception) {
        return response(exception.getClass(), exception.getMessageEnum(), exception.getArgs(), exception.getDetails());
    }

    /**
     * This helper is package-private so the runtime mapper can pass in the class of a wrapped
     * exception instead of the class that was thrown.
     */
    static Response response(Class<?> type, MessageEnum messageEnum, Map<String, Object> args, String details) {
        ApiResponses documented = type.getAnnotation(ApiResponses.class);
        // Only the first listed response counts. A class whose first entry has responseCode "404"
        // yields 404, and a class with no annotation or an empty list yields 500. A code that is
        // not a number makes parseInt throw NumberFormatException.
        int status = documented == null || documented.value().length == 0 ? 500
                : Integer.parseInt(documented.value()[0].responseCode());
        // The body always holds exactly one ErrorMessage, built from the message enum and
        // arguments, with the details attached.
        return Response.status(status)
                .entity(new DbxError(new ErrorMessage(messageEnum, args).withDetail(details)))
                .build();
    }
}
