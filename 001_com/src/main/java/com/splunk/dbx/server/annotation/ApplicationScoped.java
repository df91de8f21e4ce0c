package com.splunk.dbx.server.annotation;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

import org.glassfish.hk2.api.AnnotationLiteral;

/**
 * HK2 qualifier, not a scope. Marks the bindings built once from the task server's own session (see DbxBinder).
 */
@Qualifier
@Retention(RUNTIME)
@Target({FIELD, PARAMETER, METHOD, TYPE})
public @interface ApplicationScoped {

    ApplicationScoped INSTANCE = new Literal();

    final class Literal extends AnnotationLiteral<ApplicationScoped> implements ApplicationScoped {
        private static final long serialVersionUID = 1L;
    }
}
