/*
 * Field-name-to-value row that search results are made of; the no-argument and capacity
 * constructors use a LinkedHashMap so fields keep insertion order. Typed getters convert through
 * the value's toString and the standard parse methods, and their default-value overloads test only
 * whether the key exists, so a key mapped to null still reaches the parse.
 */
package com.splunk.search.support;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Record implements Serializable {
    private final Map<String, Object> store;

    public Record() {
        store = new LinkedHashMap<String, Object>();
    }

    public Record(int capacity) {
        store = new LinkedHashMap<String, Object>(capacity);
    }

    /**
     * The given map is wrapped, not copied, so its ordering applies and changes on either side
     * show on the other.
     */
    public Record(Map<String, Object> map) {
        store = map;
    }

    public Collection<String> getFields() {
        return store.keySet();
    }

    public void put(String key, Object value) {
        store.put(key, value);
    }

    public Set<Map.Entry<String, Object>> items() {
        return store.entrySet();
    }

    public Object get(String field) {
        return store.get(field);
    }

    /**
     * Casts without a check, so a stored value that is not an object array throws
     * ClassCastException.
     */
    public Object[] getArray(String field) {
        return (Object[]) store.get(field);
    }

    public boolean contains(String key) {
        return store.containsKey(key);
    }

    public void remove(String field) {
        store.remove(field);
    }

    public String getString(String field) {
        Object val = get(field);
        return val == null ? null : val.toString();
    }

    public String getString(String field, String defaultValue) {
        return contains(field) ? getString(field) : defaultValue;
    }

    /**
     * Parses the text form: "12" gives 12, while "300" or a missing value throws
     * NumberFormatException.
     */
    public byte getByte(String field) {
        return Byte.parseByte(getString(field));
    }

    public int getInteger(String field) {
        return Integer.parseInt(getString(field));
    }

    public int getInteger(String field, Integer defaultValue) {
        return contains(field) ? getInteger(field) : defaultValue;
    }

    public float getFloat(String field) {
        return Float.parseFloat(getString(field));
    }

    public float getFloat(String field, float defaultValue) {
        return contains(field) ? getFloat(field) : defaultValue;
    }

    public double getDouble(String field) {
        return Double.parseDouble(getString(field));
    }

    public double getDouble(String field, double defaultValue) {
        return contains(field) ? getDouble(field) : defaultValue;
    }

    /**
     * parseBoolean never throws: only "true" in any letter case is true, so "yes" or a missing
     * value gives false.
     */
    public boolean getBoolean(String field) {
        return Boolean.parseBoolean(getString(field));
    }

    public boolean getBoolean(String field, boolean defaultValue) {
        return contains(field) ? getBoolean(field) : defaultValue;
    }

    /**
     * The view blocks writes through it but still shows later put and remove calls.
     */
    public Map<String, Object> toMap() {
        return Collections.unmodifiableMap(store);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (Map.Entry<String, Object> entry : items()) {
            // Anything past the opening brace means an entry was written, since each entry adds at
            // least ": "; two entries give {a: 1,b: 2}.
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        sb.append('}');
        return sb.toString();
    }
}
