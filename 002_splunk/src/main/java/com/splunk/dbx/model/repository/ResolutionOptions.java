/*
 * Holds the set of annotation types that select which resolution steps to apply. ALL selects
 * Inherited, ManyToOne and Encrypted, and NONE selects nothing.
 */
package com.splunk.dbx.model.repository;

import com.splunk.dbx.model.annotation.Encrypted;
import com.splunk.dbx.model.annotation.Inherited;
import com.splunk.dbx.model.annotation.ManyToOne;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResolutionOptions {

    public static final ResolutionOptions ALL = new ResolutionOptions().with(Inherited.class, ManyToOne.class, Encrypted.class);
    public static final ResolutionOptions NONE = new ResolutionOptions();

    public Set<Class<? extends Annotation>> getAnnotations() {
        return annotations;
    }

    private Set<Class<? extends Annotation>> annotations = Collections.emptySet();

    @SafeVarargs
    public final ResolutionOptions with(Class<? extends Annotation>... annotations) {
        // Replaces the set rather than adding to it. Duplicates collapse, order is kept, and the
        // result is unmodifiable. Mutates this instance and returns it.
        this.annotations = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(annotations)));
        return this;
    }

}
