/*
 * Converts between CSV rows and Records in a layout where each field takes two columns: the plain
 * value and an __mv_ twin that holds a multivalue. parse reads CSV through CsvDialect into raw
 * rows. decode turns a header row plus data rows into Records, rebuilding arrays from the __mv_
 * columns. encode and encodeFieldNames produce matching value and header rows in the same paired
 * order, with multivalues written as $item$;$item$ and each $ inside an item doubled.
 */
package com.splunk.search.command;

import com.opencsv.CSVReader;
import com.splunk.search.support.Record;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RecordHelper {
    /**
     * Matches one multivalue item: text between $ signs in which $$ stands for a literal $,
     * followed by ; or the end. E.g. "$a$;$b$$c$" yields "a" and "b$$c", which decode unescapes to
     * "b$c".
     */
    private static final Pattern MV_REGEX = Pattern.compile("\\$(?<item>(?:[^$]|\\$\\$)*)\\$(?:;|$)");
    private static final String MV_PREFIX = "__mv_";

    private RecordHelper() {}

    /**
     * Parse CSV for a List of String[] without decoded.
     *
     * @param fromValue from value
     * @return a List of String[]
     */
    public static List<String[]> parse(String fromValue) {
        // Null or empty input gives an empty list without creating a CSV reader.
        if(Util.isNullOrEmpty(fromValue)) {
            return Collections.emptyList();
        }
        return parse(new StringReader(fromValue));
    }

    /**
     * Parse CSV for a List of String[] without decoded.
     *
     * @param reader input reader to parse
     * @return a List of String[]
     */
    public static List<String[]> parse(final Reader reader) {
        // Reads all rows at once and closes both readers on success. On failure it tries to close
        // them, ignores close errors and rethrows the first error wrapped in
        // IllegalArgumentException.
        CSVReader csvReader = CsvDialect.createReader(reader);
        try {
            List<String[]> allLines = csvReader.readAll();
            if (allLines ==null) {
                return Collections.emptyList();
            }
            csvReader.close();
            reader.close();
            return allLines;
        } catch (Exception e) {
            try {
                csvReader.close();
                reader.close();
            } catch (Exception ignored) {
                // the original exception is reported below
            }
            throw new IllegalArgumentException(e);
        }
    }


    public static List<Record> decode(String fromValue) {
        return decode(parse(fromValue));
    }

    public static List<Record> decode(final Reader reader) {
        return decode(parse(reader));
    }

    public static List<Record> decode(final List<String[]> allLines) {
        if (allLines == null || allLines.isEmpty()) {
            return Collections.emptyList();
        }
        // Row 0 is the header. Each __mv_ column is mapped to its name without the prefix, and the
        // other columns are counted and passed to the Record constructor.
        final String[] header = allLines.get(0);
        if (header == null) {
            throw new IllegalArgumentException("The header row must not be null");
        }
        final int index = MV_PREFIX.length();
        Map<String, String> fieldMap = new HashMap<>();
        int count = 0;
        for (final String col : header) {
            if(col != null && col.startsWith(MV_PREFIX)) {
                fieldMap.put(col, col.substring(index));
            } else {
                count++;
            }
        }
        // With no __mv_ column every cell is copied as it is, nulls included; with them, null
        // plain values and plain keys already set are skipped.
        final boolean hasMv = !fieldMap.isEmpty();
        int fieldNum = header.length;
        final int rowsNum = allLines.size();
        final List<Record> result = new ArrayList<>(rowsNum - 1);
        final List<String> values = new ArrayList<>();
        for (int i = 1; i < rowsNum; i++) { // record
            final Record record = new Record(count);
            final String[] next = allLines.get(i);
            if(!hasMv) {
                for (int j = 0; j < fieldNum; j++) {
                    record.put(header[j], next[j]);
                }
                result.add(record);
            } else {
                for (int j = 0; j < fieldNum; j++) {
                    final String field = header[j];
                    final String value = next[j];
                    // An __mv_ value is stored as a String[] under the unprefixed name, the same
                    // key as its plain column. A null or empty value means no multivalue, so the
                    // plain value stays.
                    if(field != null && field.startsWith(MV_PREFIX)) {
                        if (value == null || value.isEmpty()) {
                            // skip when value is null or empty
                            continue;
                        }
                        // parse value as array
                        final Matcher matcher = MV_REGEX.matcher(value);
                        // The list is reused across rows, but toArray copies it, so clearing it
                        // does not change arrays already stored.
                        values.clear();
                        while (matcher.find()) {
                            values.add(matcher.group("item").replace("$$", "$"));
                        }
                        record.put(fieldMap.get(field), values.toArray(new String[values.size()]));
                    } else if (!record.contains(field)) {
                        if (value != null) {
                            record.put(field, value);
                        }
                    }
                }
                result.add(record);
            }
        }
        fieldMap.clear();
        fieldMap = null;
        for (final String[] lines : allLines) {
            for (String line : lines) {
                line = null;
            }
        }
        // The input list is emptied after decoding, so callers cannot reuse the parsed rows.
        allLines.clear();
        return result;
    }

    /**
     * Booleans become "1" or "0", strings and numbers become their text, null stays null, and any
     * other object goes to Util.marshalToJson.
     */
    private static String writeAsString(final Object val) {
        if(val == null) {
            return null;
        }
        if(val instanceof Boolean) {
            return ((Boolean) val) ? "1" : "0";
        }
        if(val instanceof String) {
            return (String) val;
        }
        if(val instanceof Number) {
            return String.valueOf(val);
        }
        return Util.marshalToJson(val);
    }

    /**
     * A single value fills the plain slot and leaves the __mv_ slot null.
     */
    private static void encodeValue(final String[] row, final Object v, final int pos) {
        row[pos] = writeAsString(v);
        row[pos + 1] = null;
    }

    /**
     * Empty lists encode like null and one-element lists like a single value, so only two or more
     * items make a multivalue. E.g. ["a", "b$c"] puts a and b$c joined by a newline in the plain
     * slot and "$a$;$b$$c$" in the __mv_ slot; null items become empty strings.
     */
    private static void encodeMultiValue(final String[] row, final List<?> asList, final int pos) {
        final int size = asList.size();
        if (size == 0) {
            encodeValue(row, null, pos);
            return;
        } else if (size == 1) {
            encodeValue(row, asList.get(0), pos);
            return;
        }
        final StringBuilder sv = new StringBuilder();
        final StringBuilder mv = new StringBuilder("$");
        for(int i = 0;i < size; i++) {
            if (i > 0) {
                sv.append('\n');
                mv.append("$;$");
            }
            // real stringValue
            String stringValue = asList.get(i) == null ? "" : writeAsString(asList.get(i));
            sv.append(stringValue); // sv
            mv.append(stringValue.replace("$", "$$")); // mv
        }
        mv.append('$');
        row[pos] = sv.toString();
        row[pos + 1] = mv.toString();
    }

    public static String[] encode(final Record record, final Collection<String> orderedFields) {
        if (record == null) {
            throw new IllegalArgumentException("Record must not be null");
        }
        if (orderedFields == null) {
            throw new IllegalArgumentException("Fields must not be null");
        }
        // For n fields this returns 2n cells in iteration order: even positions hold values and
        // odd positions their __mv_ form, matching encodeFieldNames for the same collection. A
        // field whose get returns null encodes as two nulls.
        final String[] r = new String[orderedFields.size() * 2];
        int idx = 0;
        for (String field : orderedFields) {
            Object value = record.get(field);
            // Lists and object arrays both take the multivalue path.
            if (value instanceof List) {
                encodeMultiValue(r, (List<?>) value, idx);
            } else if (value instanceof Object[]) {
                encodeMultiValue(r, Arrays.asList((Object[]) value), idx);
            } else {
                encodeValue(r, value, idx);
            }
            idx += 2;
        }
        return r;
    }

    public static String[] encodeFieldNames(final Collection<String> fieldNames) {
        if (fieldNames == null) {
            throw new IllegalArgumentException("Field names not be null");
        }
        // E.g. [a, b] gives [a, __mv_a, b, __mv_b].
        String[] result = new String[fieldNames.size() * 2];
        int idx = 0;
        for (String field : fieldNames) {
            result[idx++] = field;
            result[idx++] = MV_PREFIX + field;
        }
        return result;
    }
}
