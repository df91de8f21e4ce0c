package com.splunk.dbx.model.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A modular input interval: seconds or a cron expression. The validator lives with the task
 * server and is registered through META-INF/services/javax.validation.ConstraintValidator.
 */
@Documented
@Constraint(validatedBy = {})
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Interval {

    String message() default "{com.splunk.dbx.model.validation.Interval.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
