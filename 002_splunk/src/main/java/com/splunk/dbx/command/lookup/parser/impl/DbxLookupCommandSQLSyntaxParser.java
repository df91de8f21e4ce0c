/*
 * Parses the lookup command's arguments into input and output column mappings and builds a
 * LookupConf with the fixed connection and query. parseInputFields clears earlier state, then
 * finds the first OUTPUT or OUTPUTNEW keyword that has something after it. Fields before the
 * keyword become inputs and fields after it become outputs; with no such keyword, every argument
 * is an input field. The mappings and the keyword live in instance fields, so isOutputnewSpecified
 * reflects the latest parse.
 */
package com.splunk.dbx.command.lookup.parser.impl;

import com.splunk.dbx.command.lookup.parser.DbxLookupCommandSyntaxParser;
import com.splunk.dbx.exception.LookupCommandArgNameConflictException;
import com.splunk.dbx.exception.LookupMissInputFieldException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.model.conf.LookupMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses "field [AS alias] ... [OUTPUT|OUTPUTNEW field [AS alias] ...]". Parse results live in
 * fields and output fields are cached, and both are reset for each new argument list.
 */
public class DbxLookupCommandSQLSyntaxParser implements DbxLookupCommandSyntaxParser {
    private final static Logger logger = LoggerFactory.getLogger(DbxLookupCommandSQLSyntaxParser.class);
    private final ConnectionConf connectionConf;
    private final String query;
    private List<String> outputFields;
    /**
     * The keyword as written in the last parsed list, or null when that list had none.
     */
    private String outputkey;

    private List<LookupMapping> inputColumnMappings = Collections.emptyList();

    private List<LookupMapping> outputColumnMappings = Collections.emptyList();

    public DbxLookupCommandSQLSyntaxParser(ConnectionConf connectionConf, String query) {
        this.connectionConf = connectionConf;
        this.query = query;
    }

    /**
     * Returns the lookup field names before the keyword in HashMap order, not argument order, and
     * stores both mapping lists as a side effect.
     */
    List<String> parseInputFields(List<String> args) {
        outputFields = null;
        outputkey = null;
        inputColumnMappings = Collections.emptyList();
        outputColumnMappings = Collections.emptyList();
        // Try to parse input fields followed by an OUTPUT/OUTPUTNEW clause
        List<String> inputFields = tryParseInputFieldsHavingOutput(args);
        // Resetting outputFields to null above keeps parseOutputFields from returning the previous
        // list's cached result.
        outputFields = parseOutputFields(args);
        if (!inputFields.isEmpty() || !outputFields.isEmpty()) {
            return inputFields;
        }

        // No output clause: all arguments are input fields
        return tryParseInputFieldsNotHavingOutput(args);
    }

    private List<String> tryParseInputFieldsNotHavingOutput(List<String> argList) {
        if (!argList.isEmpty()) {
            Map<String, String> inputFields = extractFields(argList);
            Map<String, String> swapMap = swapKeyAndValue(inputFields);
            inputColumnMappings = constructColumnMappings(swapMap);
            return new ArrayList<>(inputFields.keySet());
        }
        throw new LookupMissInputFieldException();
    }

    /**
     * Turns lookup→event into event→lookup; extractFields already rejects repeated event fields,
     * so no keys collide here.
     */
    private Map<String, String> swapKeyAndValue(Map<String, String> inputFields) {
        return inputFields.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    private List<String> tryParseInputFieldsHavingOutput(List<String> argList) {
        int inputHavingOutputIndex = getInputHavingOutputIndex(argList);
        // A keyword at index 0 counts as no keyword; for example, [OUTPUT, name] falls through and
        // both tokens become input fields.
        if (inputHavingOutputIndex > 0) {
            List<String> input = argList.subList(0, inputHavingOutputIndex);
            outputkey = argList.get(inputHavingOutputIndex);
            Map<String, String> inputFields = extractFields(input);
            // For [id, AS, uid, OUTPUT, name], the input part gives {id=uid}, which is swapped
            // into a mapping with input uid and output id; the method returns [id].
            Map<String, String> swapMap = swapKeyAndValue(inputFields);
            inputColumnMappings = constructColumnMappings(swapMap);
            return new ArrayList<>(inputFields.keySet());
        }
        logger.debug("action=failed_to_parse_input_fields_with_output_keyword");
        return Collections.emptyList();
    }

    List<String> parseOutputFields(List<String> argList) {
        // A non-empty cached list is reused, so the second call from buildLookupConf does not
        // parse again.
        if (CollectionUtils.isNotEmpty(outputFields)) {
            return outputFields;
        }

        int inputHavingOutputIndex = getInputHavingOutputIndex(argList);
        if (inputHavingOutputIndex > 0) {
            // Output mappings keep lookup→event; in the example above that is one mapping,
            // name→name.
            List<String> outputList = argList.subList(inputHavingOutputIndex + 1, argList.size());
            Map<String, String> localOutputFields = extractFields(outputList);
            outputColumnMappings = constructColumnMappings(localOutputFields);
            return new ArrayList<>(localOutputFields.keySet());
        }

        logger.debug("action=failed_to_parse_output_fields");
        return Collections.emptyList();
    }

    /**
     * Reads "field" or "field AS alias" groups, matching AS case-insensitively; for example, [a,
     * as, b, c] gives {a=b, c=c}. A repeated lookup field or event field throws, so [a, b, AS, a]
     * fails because a is already an event field.
     */
    private Map<String, String> extractFields(List<String> strings) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < strings.size(); i++) {
            String lookupField;
            String eventField;
            // Both AS and the alias after it must exist, so a trailing [a, AS] is read as two
            // plain fields.
            if (isIndexWithinBound(strings.size() - 1, i + 1, i + 2) && strings.get(i + 1).equalsIgnoreCase("as")) {
                lookupField = strings.get(i);
                eventField = strings.get(i + 2);
                i += 2;
            } else {
                lookupField = strings.get(i);
                eventField = lookupField;
            }

            if (map.containsKey(lookupField) || map.containsValue(eventField)) {
                throw new LookupCommandArgNameConflictException();
            }
            map.put(lookupField, eventField);
        }
        return map;
    }

    private List<LookupMapping> constructColumnMappings(Map<String, String> columnFields) {
        List<LookupMapping> lookupMappingList = new ArrayList<>();
        for (Map.Entry<String, String> entry : columnFields.entrySet()) {
            LookupMapping definition = new LookupMapping();
            definition.setInput(entry.getKey());
            definition.setOutput(entry.getValue());
            lookupMappingList.add(definition);
        }
        return lookupMappingList;
    }

    @Override
    public LookupConf buildLookupConf(List<String> args) {
        LookupConf lookupConf = new LookupConf();
        lookupConf.setConnection(connectionConf);
        lookupConf.setConnectionName(connectionConf.getName());
        lookupConf.setQuery(query);

        // Both calls are made only for their effect on the mapping fields.
        parseInputFields(args);
        parseOutputFields(args);
        lookupConf.setInputColumnMappings(inputColumnMappings);
        lookupConf.setOutputColumnMappings(outputColumnMappings);
        return lookupConf;
    }

    @Override
    public boolean isOutputnewSpecified() {
        // Meaningful only after a parse; matching is case-insensitive.
        return outputkey != null && outputkey.equalsIgnoreCase("outputnew");
    }

    /**
     * Returns the first keyword position that is not last, or -1.
     */
    private int getInputHavingOutputIndex(List<String> args) {
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).equalsIgnoreCase("output") || args.get(i).equalsIgnoreCase("outputnew")) {
                // a keyword in the last position has no output fields after it
                if (i != args.size() - 1) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isIndexWithinBound(int bound, int... ints) {
        for (int i : ints) {
            if (i < 0 || i > bound) {
                return false;
            }
        }
        return true;
    }
}
