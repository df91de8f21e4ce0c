/*
 * Runtime annotation for types, fields or methods that names a DotConfBase subclass and a mappedBy
 * string, and can appear more than once on one element.
 */
package com.splunk.dbx.model.annotation;

import com.splunk.dbx.model.conf.DotConfBase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
@Repeatable(Inherits.class)
public @interface Inherited {
    Class<? extends DotConfBase> from();

    // Only from and mappedBy must be given; reverse defaults to false and required to true.
    boolean reverse() default false;

    boolean required() default true;

    String mappedBy();
}
