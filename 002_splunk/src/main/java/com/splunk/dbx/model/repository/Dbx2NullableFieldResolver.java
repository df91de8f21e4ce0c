/*
 * Turns the literal string "NULL" into a real null in each Dbx2Nullable-annotated field of the
 * context's object, changing it in place, and returns the same context so the step can be chained
 * as a Function.
 */
package com.splunk.dbx.model.repository;

import com.splunk.dbx.model.annotation.Dbx2Nullable;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dbx2NullableFieldResolver<T> implements Function<ConfResolutionContext<T>, ConfResolutionContext<T>> {
    private final static Logger logger = LoggerFactory.getLogger(Dbx2NullableFieldResolver.class);
    final static String NULL_VALUE = "NULL";

    @Override
    public ConfResolutionContext<T> apply(ConfResolutionContext<T> context) {
        T t = context.getObjectToResolve();
        Class<?> parsedObjectClass = t.getClass();
        // Includes annotated fields declared in superclasses too.
        Field[] dbx2NullableFields = FieldUtils.getFieldsWithAnnotation(parsedObjectClass, Dbx2Nullable.class);

        for (Field dbx2NullableField : dbx2NullableFields) {
            try {
                dbx2NullableField.setAccessible(true);
                Object dbx2NullableValue = dbx2NullableField.get(t);
                // Calling equals on the constant tolerates a field that is already null; matching
                // is case-sensitive, so "null" is kept.
                if (NULL_VALUE.equals(dbx2NullableValue)) {
                    dbx2NullableField.set(t, null);
                } else {
                    logger.debug("action=skip_dbx2_nullable_value_field_resolution value={}", dbx2NullableValue);
                }
            } catch (IllegalAccessException e) {
                logger.error("action=assign_field", e);
                // Wrapped because apply cannot throw checked exceptions; fields after the failing
                // one stay unresolved.
                throw new RuntimeException(e);
            }
        }

        return context;
    }
}
