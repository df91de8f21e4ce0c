/*
 * Turns any HttpException thrown while serving a REST request into an HTTP response. JAX-RS finds
 * the class through @Provider and calls toResponse, which logs the failure with its stack trace.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.HttpException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.server.DbxError;
import com.splunk.dbx.server.api.model.ErrorMessage;

import java.util.Collections;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class HttpExceptionMapper implements ExceptionMapper<HttpException> {
    private static final Logger logger = LoggerFactory.getLogger(HttpExceptionMapper.class);

    @Override
    public Response toResponse(HttpException exception) {
        logger.error("An error has been raised by Splunkd", exception);
        // The status is taken from the exception, so a splunkd 404 becomes a 404 here. The body is
        // a DbxError holding a SPLUNKD_ERROR message, whose detail is the exception's localized
        // message, given both as the detail parameter and through withDetail.
        return Response
                .status(exception.getStatus())
                .entity(new DbxError(new ErrorMessage(MessageEnum.SPLUNKD_ERROR, Collections.singletonMap("detail", exception.getLocalizedMessage()))
                        .withDetail(exception.getLocalizedMessage())))
                .build();
    }
}
