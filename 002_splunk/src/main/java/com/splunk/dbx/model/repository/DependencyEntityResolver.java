/*
 * Fills fields annotated with ManyToOne or OneToOne by following a reference id stored in another
 * field of the same conf. For each annotated field it reads the id from the field named by
 * mappedBy, fetches that entity at the dependent type's ApiPath, converts it, and recursively
 * transforms it in a context derived from the current one. The resolved object is then written
 * into the annotated field. The conf is mutated in place and returned wrapped in a new context. A
 * 404 while fetching becomes UnresolvedDependencyException inside DbxRuntimeException. A missing
 * id on a required dependency raises InvalidConfigurationException.
 */
package com.splunk.dbx.model.repository;

import com.splunk.Entity;
import com.splunk.HttpException;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.exception.InvalidConfigurationException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.annotation.ManyToOne;
import com.splunk.dbx.model.annotation.OneToOne;
import com.splunk.dbx.model.conf.DotConfBase;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyEntityResolver<T extends DotConfBase> implements UnaryOperator<ConfResolutionContext<T>> {

    private static final Logger logger = LoggerFactory.getLogger(DependencyEntityResolver.class);

    @Override
    public ConfResolutionContext<T> apply(ConfResolutionContext<T> context) {
        try {
            // The new context is derived from the incoming one and carries the same, now mutated,
            // object.
            return new ConfResolutionContext<>(context, resolveDependencies(context));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                // for example: when 'proxy' was not found
                throw new DbxRuntimeException(new UnresolvedDependencyException(context.getObjectToResolve().getTitle()));
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private T resolveDependencies(ConfResolutionContext<T> context) throws IllegalAccessException {
        T t = context.getObjectToResolve();
        Class<?> parsedObjectClass = t.getClass();

        // ManyToOne fields are processed before OneToOne fields. Both go through the same lookup.
        Field[] manyToOneFields = FieldUtils.getFieldsWithAnnotation(parsedObjectClass, ManyToOne.class);
        for (Field dependentField : manyToOneFields) {
            ManyToOne annotation = dependentField.getAnnotation(ManyToOne.class);
            String mappedBy = annotation.mappedBy();
            boolean required = annotation.required();
            findIdAndResolve(context, t, dependentField, mappedBy, required);
        }

        Field[] oneToOneFields = FieldUtils.getFieldsWithAnnotation(parsedObjectClass, OneToOne.class);
        for (Field dependentField : oneToOneFields) {
            OneToOne annotation = dependentField.getAnnotation(OneToOne.class);
            String mappedBy = annotation.mappedBy();
            boolean required = annotation.required();
            findIdAndResolve(context, t, dependentField, mappedBy, required);
        }

        return t;
    }

    private void findIdAndResolve(ConfResolutionContext<T> context, Object t,
                                  Field dependentField, String mappedBy, boolean required) throws IllegalAccessException {
        // Example: a field annotated with mappedBy "connection", where that field holds "db1",
        // triggers a fetch of entity "db1".
        Optional<String> dependentObjectIdOptional = getDependentObjectId(t, t.getClass(), mappedBy);
        if (dependentObjectIdOptional.isPresent()) {
            resolveDependency(context, dependentField, dependentObjectIdOptional.get());
        } else {
            // An absent id is an error only when the annotation marks the dependency as required.
            // Otherwise the field keeps its current value.
            if (required) {
                logger.error("action=fail_to_resolve_dependency unable to read field {} from conf {}", mappedBy, t);
                throw new InvalidConfigurationException();
            }
            logger.debug("action=skip_dependency_no_field_declared field {} resolution has been skipped on conf {} " +
                    "as it has not been declared in conf and isn't mandatory",
                    mappedBy, t);
        }
    }

    private void resolveDependency(ConfResolutionContext<T> context,
                                   Field dependentField,
                                   String dependentObjectId)
            throws IllegalAccessException {
        // The field's declared type must carry an ApiPath annotation for the lookup path.
        Class<T> dependentType = (Class<T>) dependentField.getType();
        // with mutates the context's shared builder, so it now points at the dependent type's path
        // for any later lookups through this context.
        Entity dependentEntity = context.getEntityBuilder().with(dependentType.getAnnotation(ApiPath.class))
                .buildEntity(dependentObjectId);
        if (dependentEntity != null) {
            // Running transform on the fetched conf resolves its own dependencies too, so
            // reference chains are followed to any depth.
            T resolvedObject =  new JsonMapperEntityResolver<>(dependentType)
                    .andThen(conf -> {
                        ConfResolutionContext<T> newContext = new ConfResolutionContext<>(context, conf);
                        return newContext.transform();
                    })
                    .apply(dependentEntity);

            // The field is made accessible first so private fields can be written.
            dependentField.trySetAccessible();
            dependentField.set(context.getObjectToResolve(), resolvedObject);
        } else {
            throw new DbxRuntimeException(new UnresolvedDependencyException(
                    context.getObjectToResolve().getTitle(),
                    dependentObjectId)
            );
        }
    }

    private Optional<String> getDependentObjectId(Object t, Class<?> parsedObjectClass, String fieldName)
            throws IllegalAccessException {
        // The true flag forces access to non-public fields. The search includes superclasses. A
        // null field value gives an empty Optional.
        Field field = FieldUtils.getField(parsedObjectClass, fieldName, true);
        Object o = FieldUtils.readField(field, t);
        return Optional.ofNullable(o)
                .map(Object::toString);
    }
}
