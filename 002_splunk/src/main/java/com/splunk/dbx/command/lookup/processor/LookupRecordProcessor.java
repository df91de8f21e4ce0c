package com.splunk.dbx.command.lookup.processor;

import com.splunk.dbx.exception.LookupChunkProcessException;
import com.splunk.dbx.exception.LookupMultiValueException;
import com.splunk.search.support.Record;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the dataset sent for a lookup and files the returned rows by a hash of their input-field
 * values.
 */
public class LookupRecordProcessor {

    private static final Logger logger = LoggerFactory.getLogger(LookupRecordProcessor.class);

    /**
     * This method returns the lookup dataset: the output fields as header, followed by
     * the input rows whose hash is not yet in the lookup results.
     */
    public List<List<String>> prepareDataset(Set<String> inputFields, Map<String, String> mapping,
                                             List<String> outputFields, Iterable<Record> records,
                                             Map<String, List<Map<String, String>>> lookupResults) {
        logger.debug("action=processing_lookup_chunk headers={}", outputFields);
        List<List<String>> dataset = new ArrayList<>();
        dataset.add(outputFields);
        // Mapping turns each field name into its raw name, and names without a mapping stay as
        // they are. The LinkedHashSet keeps their order and drops duplicates, so every row lists
        // its values in the same order.
        Set<String> rawInputFields = inputFields.stream()
                .map(key -> mapping.getOrDefault(key, key))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (Record rec: records) {
            // Fields that are missing or null are left out, so a row can hold fewer values than
            // there are input fields.
            List<String> row = extractInputRow(rec,rawInputFields);
            if (!row.isEmpty()) { // if empty there is no condition to filter rpc
                String hash = computeHash(row);
                // The hash is stored on the record so later steps can reuse it without computing
                // it again. A record with no input values gets null.
                rec.put("_hash", hash);// reuse
                logger.trace("action=processing_record_in_data_set lookup_results={} row={} hash={}",
                        lookupResults.size(), row, hash);
                // A row goes into the dataset only if its hash is not already a key in
                // lookupResults.
                if (!lookupResults.containsKey(hash)) {
                    dataset.add(row);
                    lookupResults.remove(hash);
                }
            } else {
                rec.put("_hash", null);
            }
        }

        logger.debug("action=prepare_lookup_dataset dataset={}", dataset);
        return dataset;
    }

    /**
     * Process request which contains a list of result rows (a list of string list)
     *
     * @param rows A request from RPC server
     * @param inputFields input field set
     * @param lookupResults lookup results map
     */
    public void processChunk(List<List<String>> rows, Set<String> inputFields,
                                                  Map<String, List<Map<String, String>>> lookupResults) {
        // Any failure is rethrown as LookupChunkProcessException carrying only the message. This
        // covers an empty list and a row shorter than the header, which throws
        // IndexOutOfBoundsException.
        try {
            logger.debug("action=receiving_lookup_data_from_db row_size={}", rows.size());
            if (rows.isEmpty()) {
                throw new IllegalArgumentException("Missing header");
            }

            Iterator<List<String>> iterator = rows.iterator();
            // The first row is always the header, and every later row is read by its column
            // positions.
            List<String> lookupHeader = iterator.next();
            // Counts matches per hash for this chunk only, because a new map is made on each call.
            Map<String, Integer> foundRows = new HashMap<>();
            while (iterator.hasNext()) {
                List<String> currentRow = iterator.next();
                Map<String, String> rowAsMap = new LinkedHashMap<>();
                for (int i = 0; i < lookupHeader.size(); i++) {
                    rowAsMap.put(lookupHeader.get(i), currentRow.get(i));
                }
                logger.trace("action=data_received_from_rpc data={}", rowAsMap);
                List<String> extractedInputFields = this.extractInputFields(rowAsMap, inputFields);
                this.addToResultsIfAbsent(lookupResults, foundRows, extractedInputFields, rowAsMap);
            }
        } catch (Exception e) {
            throw new LookupChunkProcessException(e.getLocalizedMessage());
        }
    }



    private List<String> extractInputFields(Map<String, String> row, Set<String> rawInputFields) {
        return rawInputFields.stream().map(row::get).collect(Collectors.toList());
    }

    /**
     * A multi-valued field, either a String array or a Collection, aborts the whole dataset with
     * LookupMultiValueException.
     */
    private List<String> extractInputRow(Record rec, Set<String> rawInputFields) {
        return rawInputFields.stream()
                .filter(field -> rec.contains(field) && rec.get(field) != null)
                .map(rec::get)
                .map(value -> {
                    if (value instanceof String[] || value instanceof Collection) {
                        throw new LookupMultiValueException();
                    }
                    return value.toString();
                })
                .collect(Collectors.toList());
    }

    private void addToResultsIfAbsent(Map<String, List<Map<String, String>>> lookupResults,
                                      Map<String, Integer> foundRows,
                                      List<String> extractedInputFields,
                                      Map<String, String> rowAsMap) {
        // Add to result if we have not lookup up same object before
        String hash = this.computeHash(extractedInputFields);
        // The first match for a hash in this chunk replaces any earlier entry for that hash in
        // lookupResults.
        if (!foundRows.containsKey(hash)) {
            lookupResults.put(hash, Collections.singletonList(rowAsMap));
            foundRows.put(hash, 1);
        } else {
            // There are rows with same condition found in lookup query,
            // so we put then together
            Integer foundRowsSize = foundRows.get(hash);

            // Collections.singletonList cannot be added to. On the second match it is copied into
            // an ArrayList, and later matches are appended to that list.
            if (foundRowsSize == 1) { // copy everything to new array before we found a duplicate
                List<Map<String, String>> singletonList = lookupResults.get(hash);
                lookupResults.put(hash, new ArrayList<>(singletonList));
            }

            lookupResults.get(hash).add(rowAsMap);
            foundRows.put(hash, foundRowsSize + 1);
        }
    }

    /**
     * Simply hash row to a value, this helps to drop duplicate rows for performance
     *
     * @param row the requested row
     * @return the hash value of this row
     */
    private String computeHash(List<String> row) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return new String(sha256.digest(String.join("", row).getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
