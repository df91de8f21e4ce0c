/*
 * Resolves a conf object's inheritance from a parent conf and merges the two. The class's
 * @Inherited annotation names a field holding the parent id. That parent is fetched through the
 * context's entity builder and mapped by JsonMapperEntityResolver. It is then merged with the
 * child so that the child's non-null values win, and a new context wraps the result. If the field
 * is empty and not required, the original context is returned unchanged. An HTTP 404 becomes an
 * unresolved-dependency error, and other reflective or HTTP failures are wrapped in
 * RuntimeException.
 */
package com.splunk.dbx.model.repository;

import com.splunk.Entity;
import com.splunk.HttpException;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.exception.InvalidConfigurationException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.Inherited;
import com.splunk.dbx.model.conf.DotConfBase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conf Inheritance resolver
 * fetches from superclass conf and merges non null values on destination conf
 */
public class InheritanceEntityResolver<T extends DotConfBase> implements UnaryOperator<ConfResolutionContext<T>> {
    

    private static final Logger logger = LoggerFactory.getLogger(InheritanceEntityResolver.class);

    public ConfResolutionContext<T> apply(ConfResolutionContext<T> context) {
        T t = context.getObjectToResolve();
        // Uses the runtime class, so the annotation lookup and the merged instance match the
        // concrete conf type. That type is expected to carry @Inherited.
        Class<T> domainClass = (Class<T>) t.getClass();
        Inherited annotation = domainClass.getAnnotation(Inherited.class);
        try {
            String mappedBy = annotation.mappedBy();
            Optional<String> parentObjectIdOptional = getDependentObjectId(t, domainClass, mappedBy);
            // There are three outcomes: an id is present and is resolved, it is missing while
            // required and fails, or it is missing while optional and is skipped.
            if (parentObjectIdOptional.isPresent()) {
                return resolveDependency(context, t, domainClass, annotation, parentObjectIdOptional.get());
            } else if (annotation.required()) {
                logger.error("action=fail_to_resolve_dependency unable to read field {} from conf {}", mappedBy, t);
                throw new InvalidConfigurationException();
            } else {
                logger.debug("action=skip_dependency_no_field_declared field {} resolution has been skipped on conf {} as it has not been declared in conf and isn't mandatory", mappedBy, t);
                return context;
            }
        } catch (HttpException e) {
            // A 404 raised while resolving the parent means the referenced parent does not exist,
            // so it is reported as an unresolved dependency of this conf's title.
            if (e.getStatus() == 404) {
                throw new DbxRuntimeException(new UnresolvedDependencyException(t.getTitle()));
            } else {
                throw new RuntimeException(e);
            }
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

    }

    private ConfResolutionContext<T> resolveDependency(ConfResolutionContext<T> context, T t, Class<T> domainClass, Inherited annotation, String parentId) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        Class<? extends DotConfBase> parentClass = annotation.from();
        // The parent is looked up at the ApiPath of the annotation's from() class, under the id
        // read from the child.
        Entity entity = context.getEntityBuilder().with(parentClass.getAnnotation(ApiPath.class)).buildEntity(parentId);
        if (entity != null) {
            DotConfBase parent = new JsonMapperEntityResolver<>(parentClass).apply(entity);
            // The parent is passed first and the child last, so child values override. For
            // example, parent {host=a, port=1} and child {host=b, port=null} merge to {host=b,
            // port=1}.
            T merge = merge(domainClass, parent, t);
            return new ConfResolutionContext<T>(context, merge);
        } else {
            // A null entity is treated like a missing parent, and the error also names the parent
            // id.
            throw new DbxRuntimeException(new UnresolvedDependencyException(context.getObjectToResolve().getTitle(), parentId));
        }
    }

    /**
     * merges objects from right to left
     */
    private T merge(Class<T> domainClass, Object... objects) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // Insertion order is kept, and a later object's non-null value for the same property
        // replaces an earlier one. Null values never reach the map, so they cannot erase a value.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (Object object : objects) {
            new BeanMap(object).entrySet().stream()
                    .filter(entry -> entry.getValue() != null)
                    .forEachOrdered(entry -> map.put(entry.getKey().toString(), entry.getValue()));
        }
        // The merged result is a fresh instance, which needs an accessible no-argument
        // constructor. Neither input object is modified.
        T merge = domainClass.getDeclaredConstructor().newInstance();
        // Copies each map entry onto the new instance through its bean setters.
        BeanUtils.populate(merge, map);
        return merge;
    }


    private Optional<String> getDependentObjectId(Object t, Class<?> parsedObjectClass, String fieldName) throws IllegalAccessException {
        // The field is searched through superclasses as well, and non-public fields are made
        // readable.
        Field field = FieldUtils.getField(parsedObjectClass, fieldName, true);
        Object o = FieldUtils.readField(field, t);
        // A null field value yields an empty Optional. Any other value is turned into its string
        // form to be used as the parent id.
        return Optional.ofNullable(o).map(Object::toString);
    }

}
