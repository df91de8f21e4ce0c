/*
 * Turns each JDBC result-set row into an EventPayload of column names and string values. On the
 * first record it reads the result-set metadata once and caches the renamed field names, minus
 * binary columns, in fieldNames. It also tells the RowProcessor to skip those same binary indexes,
 * so its output lines up with the cached names. Later records reuse this cache, so one instance
 * should serve a single query's result set.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.splunk.dbx.exception.InvalidConfigurationException;
import com.splunk.dbx.server.dbinput.recordreader.EventPayload;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.RowProcessor;
import com.splunk.dbx.server.util.ResultSetMetaDataUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.easybatch.core.processor.RecordProcessor;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Header;
import org.easybatch.core.record.Record;

@Slf4j
public class EventPayloadProcessor implements RecordProcessor<Record<ResultSet>, Record<EventPayload>> {
    private final RowProcessor rowProcessor;
    /**
     * Null until the first record; after that it holds the non-binary field names in column order.
     */
    private List<String> fieldNames;
    private final String inputName;

    public EventPayloadProcessor(String inputName, RowProcessor processor) {
        this.inputName = inputName;
        this.rowProcessor = processor;
    }

    @Override
    public Record<EventPayload> processRecord(Record<ResultSet> rec) throws Exception {
        ResultSet resultSet = rec.getPayload();
        if (fieldNames == null) {
            log.debug("action=analyzing_result_set_metadata");
            ResultSetMetaData resultsetMetadata = resultSet.getMetaData();
            ResultSetMetaDataUtil util = new ResultSetMetaDataUtil(resultsetMetadata);
            Set<Integer> binaryColumns = util.getBinaryColumnIndexes();
            fieldNames = filterFieldNames(util.getRenamedFieldNames(), binaryColumns);
            log.debug("action=extracting_field_names_finished fields={}", fieldNames);
            // Binary columns must be registered before the first rowProcessor.apply, so the value
            // list has one entry per name in fieldNames.
            binaryColumns.forEach(rowProcessor::skipColumn);
        }

        // Checked on every record. If all columns are binary, every record fails with
        // InvalidConfigurationException.
        if (fieldNames.isEmpty()) {
            log.error("Invalid query, only binary columns are selected");
            throw new InvalidConfigurationException();
        }
        List<String> data = rowProcessor.apply(resultSet);
        Header header = rec.getHeader();
        EventPayload eventPayload = new EventPayload(fieldNames, data);
        return new GenericRecord<>(header, eventPayload);
    }

    private List<String> filterFieldNames(List<String> allFieldNames, Set<Integer> binaryColumns) {
        List<String> names = allFieldNames;
        // The binary indexes are used with allFieldNames::get, so they are zero-based positions in
        // the name list.
        if (!binaryColumns.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("input {} contains binary columns, will be discarded. column name:{}", inputName, binaryColumns.stream().map(allFieldNames::get).collect(Collectors.joining(",")));
            }
            // For names [A, B, C] with binary {1}, the result is [A, C].
            names = IntStream.range(0, allFieldNames.size())
                .filter(i -> !binaryColumns.contains(i))
                .mapToObj(allFieldNames::get)
                .collect(Collectors.toList());
        }
        return names;
    }
}
