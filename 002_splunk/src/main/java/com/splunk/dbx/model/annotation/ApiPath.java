/*
 * Runtime-visible annotation for types that carries three path strings, each empty by default; the
 * conf classes here set baseUrl and sometimes entityId.
 */
package com.splunk.dbx.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ApiPath {

    String baseUrl() default "";

    String value() default "";

    String entityId() default "";
}
