/*
 * Declares a class-level Bean Validation constraint that hands the whole annotated object to
 * HashiCorpIdentityValidator, which lets one rule read several fields together.
 */
package com.splunk.dbx.model.validation;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.splunk.dbx.server.validation.validator.HashiCorpIdentityValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A HashiCorp identity carries the fields its secrets engine needs.
 */
@Documented
@Constraint(validatedBy = HashiCorpIdentityValidator.class)
@Target(TYPE)
@Retention(RUNTIME)
public @interface HashiCorpIdentityConstraints {

    /**
     * The braced key is resolved from the message bundle, and DBXViolationExceptionMapper looks it
     * up in MessageEnum by the text between the braces.
     */
    String message() default "{com.splunk.dbx.model.validation.HashiCorpIdentityConstraints.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
