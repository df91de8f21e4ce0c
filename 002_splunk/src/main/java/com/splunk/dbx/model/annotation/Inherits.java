/*
 * Container that Java uses when Inherited appears more than once on one element, holding every
 * occurrence in value.
 */
package com.splunk.dbx.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Inherits {
    Inherited[] value();
}
