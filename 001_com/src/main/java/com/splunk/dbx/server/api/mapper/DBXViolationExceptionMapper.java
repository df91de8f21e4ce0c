package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.server.DbxError;
import com.splunk.dbx.server.api.model.ErrorMessage;

import io.dropwizard.jersey.validation.ConstraintMessage;
import io.dropwizard.jersey.validation.JerseyViolationException;

import java.util.Collections;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.jersey.server.model.Invocable;

/**
 * Takes the place of Dropwizard's violation mapper (TaskServer turns the default mappers off):
 * 422 for an invalid request body or parameter, 400 where Dropwizard answers 400. Each violation
 * becomes one ErrorMessage whose code names the constraint's message key when MessageEnum has it.
 */
public class DBXViolationExceptionMapper implements ExceptionMapper<JerseyViolationException> {

    @Override
    public Response toResponse(JerseyViolationException exception) {
        Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
        Invocable invocable = exception.getInvocable();
        ErrorMessage[] errors = violations.stream()
                .map(violation -> new ErrorMessage(messageEnumOf(violation), Collections.emptyMap())
                        .withDetail(ConstraintMessage.getMessage(violation, invocable)))
                .toArray(ErrorMessage[]::new);
        return Response.status(ConstraintMessage.determineStatus(violations, invocable))
                .entity(new DbxError(errors))
                .build();
    }

    private static MessageEnum messageEnumOf(ConstraintViolation<?> violation) {
        String template = violation.getMessageTemplate();
        MessageEnum messageEnum = template.startsWith("{") && template.endsWith("}")
                ? MessageEnum.fromString(template.substring(1, template.length() - 1))
                : null;
        return messageEnum != null ? messageEnum : MessageEnum.VALIDATION_GENERAL_ERROR;
    }
}
