package com.splunk.dbx.model.validation;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.splunk.dbx.server.validation.validator.StanzaIdValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A name usable as a conf stanza and as one path segment of the REST API.
 */
@Documented
@Constraint(validatedBy = StanzaIdValidator.class)
@Target({FIELD, METHOD})
@Retention(RUNTIME)
public @interface StanzaId {

    String message() default "{com.splunk.dbx.model.validation.StanzaId.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
