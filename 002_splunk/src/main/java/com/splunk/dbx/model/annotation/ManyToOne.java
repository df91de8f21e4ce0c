/*
 * Runtime field annotation with a mandatory mappedBy string and a required flag that is true
 * unless set otherwise.
 */
package com.splunk.dbx.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ManyToOne {
    String mappedBy();

    boolean required() default true;
}
