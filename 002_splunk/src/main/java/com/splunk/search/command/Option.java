package com.splunk.search.command;

import java.io.Serializable;

/**
 * Declares one name=value argument of a command: its value type (String, Integer, Boolean or
 * String[] for a comma-separated list), its default and whether it must be given.
 */
public class Option implements Serializable {
    private final String name;
    private Class<?> type = String.class;
    private String defaultValue;
    private boolean required;

    private Option(String name) {
        this.name = name;
    }

    public static Option create(String name) {
        return new Option(name);
    }

    public Option type(Class<?> type) {
        this.type = type;
        return this;
    }

    public Option defaultAs(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Option required() {
        this.required = true;
        return this;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }
}
