package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.exception.DbxRuntimeException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * The project's unchecked errors like DbxExceptionMapper; one wrapping a checked error takes that
 * error's status.
 */
@Provider
public class DbxRuntimeExceptionMapper implements ExceptionMapper<DbxRuntimeException> {

    @Override
    public Response toResponse(DbxRuntimeException exception) {
        Class<?> type = exception.getWrappedException() != null ? exception.getWrappedException().getClass()
                : exception.getClass();
        return DbxExceptionMapper.response(type, exception.getMessageEnum(), exception.getArgs(), exception.getDetails());
    }
}
