/*
 * Static helpers for the command package: one Jackson ObjectMapper and a UTF-8 charset built once
 * in the static initializer, null-tolerant joining and trimming of strings, and JSON conversion
 * that rethrows Jackson failures as IllegalArgumentException. The private constructor keeps the
 * class from being instantiated.
 */
package com.splunk.search.command;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class Util {
    // region Constants

    public static final ObjectMapper MAPPER;

    public static final Charset DEFAULT_CHARSET;

    static {
        // A configured ObjectMapper can be shared across threads, so this single instance serves
        // both JSON conversions.
        JsonFactory factory = new JsonFactory();
        MAPPER = new ObjectMapper(factory);
        DEFAULT_CHARSET = Charset.forName("UTF-8");
    }

    private Util() {}

    // endregion

    // region Methods

    public static String join(Object[] array) {
        return join(array, ",");
    }

    public static String join(Object[] array, String delimiter) {
        // A null array gives null rather than an empty string; otherwise its elements are joined
        // through the collection overload.
        return array == null ? null : join(Arrays.asList(array), delimiter);
    }

    public static String join(Collection collection) {
        return join(collection, ",");
    }

    /**
     * Null gives null and an empty collection gives ""; each element goes through
     * StringBuilder.append(Object), so [a, null, 3] with "," gives "a,null,3".
     */
    public static String join(Collection collection, String delimiter) {
        if (collection == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object ele : collection) {
            // The delimiter depends on the element's position, not on the builder's length.
            // Leading elements that render as "" still add a delimiter, so ["", x] gives ",x".
            if (!first) {
                builder.append(delimiter);
            }
            first = false;
            builder.append(ele);
        }
        return builder.toString();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String stripToEmpty(String text) {
        // Unlike isNullOrEmpty, this maps null to "" and drops surrounding whitespace, so "  x "
        // becomes "x".
        return text == null ? "" : text.trim();
    }

    public static String marshalToJson(Object fromValue) {
        try {
            return MAPPER.writeValueAsString(fromValue);
        } catch (JsonProcessingException e) {
            // Wrapping the checked exception lets callers use this without a throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public static Map<String, Object> jsonToMap(String fromValue) {
        try {
            // The anonymous subclass keeps the generic target type at runtime, so Jackson builds a
            // HashMap with String keys; malformed input surfaces as IllegalArgumentException.
            TypeReference<HashMap<String, Object>> typeRef
                    = new TypeReference<HashMap<String, Object>>() {
            };
            return MAPPER.readValue(fromValue, typeRef);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // endregion
}
