/*
 * Runs annotation-driven resolution steps over one configuration object. The options name which
 * annotations to resolve, and transform() applies the matching resolvers to this context and
 * returns the resolved object. The resolver chain for a given class and option list is built once
 * and kept in a static cache shared by all instances. The build checks which requested annotations
 * appear on the class or its fields. The copy constructor lets nested objects resolve with the
 * parent's builder and options.
 */
package com.splunk.dbx.model.repository;

import com.splunk.dbx.model.annotation.Encrypted;
import com.splunk.dbx.model.annotation.Inherited;
import com.splunk.dbx.model.annotation.ManyToOne;
import com.splunk.dbx.model.annotation.OneToOne;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;

public class ConfResolutionContext<T> {

    /**
     * Filled once at class load. ManyToOne and OneToOne share one DependencyEntityResolver
     * instance, and requested annotations without an entry add no step to the chain.
     */
    private static final Map<Class<? extends Annotation>, UnaryOperator<ConfResolutionContext<?>>> resolversMap;
    /**
     * Static and concurrent, so a chain built for one class and option list is reused by every
     * later context with the same key, on any thread.
     */
    private static final Map<String, UnaryOperator<ConfResolutionContext<?>>> memoizeCache = new ConcurrentHashMap<>();
    private final ResolutionOptions resolutionOptions;
    private final T objectToResolve;
    private final EntityBuilder entityBuilder;

    static {
        resolversMap = new HashMap<>(5);
        DependencyEntityResolver entityResolver = new DependencyEntityResolver<>();
        resolversMap.put(ManyToOne.class, entityResolver);
        resolversMap.put(OneToOne.class, entityResolver);
        resolversMap.put(Encrypted.class, new EncryptedFieldResolver());
        resolversMap.put(Inherited.class, new InheritanceEntityResolver());
    }

    public EntityBuilder getEntityBuilder() {
        return entityBuilder;
    }

    public ConfResolutionContext(EntityBuilder entityBuilder, ResolutionOptions resolutionOptions, T objectToResolve) {
        this.entityBuilder = entityBuilder;
        this.resolutionOptions = resolutionOptions;
        this.objectToResolve = objectToResolve;
    }

    public ConfResolutionContext(ConfResolutionContext<T> originalContext, T objectToResolve) {
        this(originalContext.getEntityBuilder(), originalContext.getResolutionOptions(), objectToResolve);
    }

    protected ResolutionOptions getResolutionOptions() {
        return resolutionOptions;
    }

    public T getObjectToResolve() {
        return objectToResolve;
    }

    public T transform() {
        return (T) memoizeCache.computeIfAbsent(
                buildTransformerCreationParametersKey(),
                (k) -> createTransformer()
        ).apply(this).getObjectToResolve();
    }

    // cache key: resolved class plus the requested annotations
    private String buildTransformerCreationParametersKey() {
        // For example, a class Foo with options [ManyToOne, Encrypted] gives "class ...Foo"
        // followed by "interface ...ManyToOne,interface ...Encrypted". The same options in another
        // order give a different key and a separately built chain.
        Class<?> classToResolve = getObjectToResolve().getClass();
        return classToResolve.toString() + getResolutionOptions().getAnnotations().stream()
                .map(Class::toString)
                .collect(Collectors.joining(","));
    }

    private UnaryOperator<ConfResolutionContext<?>> createTransformer() {
        Class<?> classToResolve = getObjectToResolve().getClass();
        Set<Annotation> allAnnotationUsedInClass = new HashSet<>(Arrays.asList(classToResolve.getAnnotations()));
        allAnnotationUsedInClass.addAll(FieldUtils.getAllFieldsList(classToResolve)
                .stream()
                .flatMap(f -> Arrays.stream(f.getAnnotations()))
                .collect(Collectors.toSet()));
        List<Class<? extends Annotation>> collect = resolutionOptions.getAnnotations().stream()
                .filter(option -> allAnnotationUsedInClass.stream()
                        .anyMatch(annotation -> option.isAssignableFrom(annotation.getClass()))
                )
                .collect(Collectors.toList());
        return collect.stream()
                .map(resolversMap::get)
                .filter(Objects::nonNull)
                .reduce(UnaryOperator.identity(), (a, b) -> a.andThen(b)::apply);
    }
}
