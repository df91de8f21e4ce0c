package com.splunk.search.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses command arguments against the declared options. "name=value" words of a declared option
 * give its typed value; every other word is kept, in order, as a field name. Both protocol
 * versions pass arguments the same way.
 */
final class OptionParser {

    private OptionParser() {}

    /**
     * An option left out takes its default, or null without one; a required option left out is an
     * IllegalArgumentException, as is a value that does not convert to the option's type.
     */
    static Options parse(List<Option> options, List<String> args, ProtocolVersion version) {
        Map<String, Option> declared = new HashMap<>();
        for (Option option : options) {
            declared.put(option.getName(), option);
        }
        Map<String, Object> values = new HashMap<>();
        List<String> fieldNames = new ArrayList<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            Option option = eq > 0 ? declared.get(arg.substring(0, eq)) : null;
            if (option == null) {
                fieldNames.add(arg);
            } else {
                values.put(option.getName(), convert(option, unquote(arg.substring(eq + 1))));
            }
        }
        for (Option option : options) {
            if (values.containsKey(option.getName())) {
                continue;
            }
            if (option.getDefaultValue() != null) {
                values.put(option.getName(), convert(option, option.getDefaultValue()));
            } else if (option.isRequired()) {
                throw new IllegalArgumentException("Missing required option: " + option.getName());
            }
        }
        return new ParsedOptions(values, fieldNames);
    }

    /**
     * Raw arguments keep the quotes of the search string, so one enclosing pair is removed.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static Object convert(Option option, String value) {
        Class<?> type = option.getType();
        if (type == Integer.class) {
            try {
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        String.format("Invalid value for option %s: %s is not an integer", option.getName(), value));
            }
        }
        if (type == Boolean.class) {
            switch (value.trim().toLowerCase()) {
                case "true": case "t": case "1":
                    return Boolean.TRUE;
                case "false": case "f": case "0":
                    return Boolean.FALSE;
                default:
                    throw new IllegalArgumentException(
                            String.format("Invalid value for option %s: %s is not a boolean", option.getName(), value));
            }
        }
        if (type == String[].class) {
            // A comma-separated list in CSV quoting; an empty value gives an empty array.
            List<String[]> rows = RecordHelper.parse(value);
            return rows.isEmpty() ? new String[0] : rows.get(0);
        }
        return value;
    }

    private static final class ParsedOptions implements Options {
        private final HashMap<String, Object> values;
        private final ArrayList<String> fieldNames;

        ParsedOptions(Map<String, Object> values, List<String> fieldNames) {
            this.values = new HashMap<>(values);
            this.fieldNames = new ArrayList<>(fieldNames);
        }

        @Override
        public List<String> getFieldNames() {
            return fieldNames;
        }

        @Override
        public String[] valuesOf(String name) {
            Object value = values.get(name);
            if (value == null) {
                return null;
            }
            return value instanceof String[] ? (String[]) value : new String[] {value.toString()};
        }

        @Override
        public Object valueOf(String name) {
            return values.get(name);
        }
    }
}
