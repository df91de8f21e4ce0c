/*
 * Declares a class-level Bean Validation constraint that passes the whole annotated object to
 * CyberArkIdentityValidator, so its rules can compare several fields at once.
 */
package com.splunk.dbx.model.validation;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.splunk.dbx.server.validation.validator.CyberArkIdentityValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A CyberArk identity carries the fields its secrets manager needs.
 */
@Documented
@Constraint(validatedBy = CyberArkIdentityValidator.class)
@Target(TYPE)
@Retention(RUNTIME)
public @interface CyberArkIdentityConstraints {

    /**
     * The braces make this a key into the validation message bundle, and
     * DBXViolationExceptionMapper strips them to look the key up in MessageEnum.
     */
    String message() default "{com.splunk.dbx.model.validation.CyberArkIdentityConstraints.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
