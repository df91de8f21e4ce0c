/*
 * JAX-RS name-binding marker that ties TraceIdFilter to resources carrying the same annotation.
 */
package com.splunk.dbx.logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceId {
}
