/*
 * Marker annotation with no attributes, kept at runtime so reflection can find it on fields.
 */
package com.splunk.dbx.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Encrypted {
}
