package com.splunk.dbx.server.api.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.dbx.server.DbxError;
import com.splunk.dbx.server.api.model.ErrorMessage;
import com.splunk.dbx.server.api.model.Identity;
import com.splunk.dbx.server.api.resource.IdentityResource;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.jersey.validation.JerseyViolationException;
import io.dropwizard.jersey.validation.Validators;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.MethodHandler;
import org.junit.jupiter.api.Test;

class DBXViolationExceptionMapperTest {

    @Test
    void identityBodyWithASlashInItsNameIsRefusedWithTheStanzaNameCode() throws Exception {
        Identity identity = new Identity();
        identity.setName("a/b");
        Method create = IdentityResource.class.getMethod("createIdentity", Identity.class);
        Set<ConstraintViolation<?>> violations = new HashSet<>(Validators.newValidator().forExecutables()
                .validateParameters(new IdentityResource(null), create, new Object[]{identity},
                        Default.class, CreateChecks.class));

        Response response = new DBXViolationExceptionMapper()
                .toResponse(new JerseyViolationException(violations,
                        Invocable.create(MethodHandler.create(IdentityResource.class), create)));

        assertEquals(422, response.getStatus());
        ErrorMessage error = ((DbxError) response.getEntity()).getErrors().get(0);
        assertEquals("VALIDATION_STANZA_NAME_FORMAT", error.getCode());
    }
}
