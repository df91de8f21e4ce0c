/*
 * Static helpers for conf values: lenient text-to-boolean parsing and Jackson conversion of one
 * object shape into a class.
 */
package com.splunk.dbx.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

public final class ConfigHelper {

    /**
     * Ignores unknown properties, so converting a map with extra keys into a class that lacks them
     * succeeds instead of throwing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ConfigHelper() {
    }

    /**
     * "true", "t", "1" and "false", "f", "0", in any case; any other text gives empty.
     */
    public static Optional<Boolean> toBoolean(String text) {
        if (text == null) {
            return Optional.empty();
        }
        // Trims and lower-cases first, so " TRUE " gives true and "F" gives false.
        switch (text.trim().toLowerCase()) {
            case "true":
            case "t":
            case "1":
                return Optional.of(true);
            case "false":
            case "f":
            case "0":
                return Optional.of(false);
            default:
                return Optional.empty();
        }
    }

    public static <T> T convert(Object from, Class<T> to) {
        // Jackson's convertValue throws IllegalArgumentException when the value cannot be mapped
        // to the target class.
        return MAPPER.convertValue(from, to);
    }
}
