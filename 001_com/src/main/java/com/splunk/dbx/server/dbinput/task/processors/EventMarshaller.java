/*
 * Converts each record carrying an EventPayload into a JSON string for an HTTP Event Collector
 * event and keeps the incoming header. toJson builds the envelope: the header's creation date as
 * epoch seconds in "time", the task's source, sourcetype and index, an optional host, and an
 * "event" text. formatEvent builds that text as a formatted timestamp followed by name="value"
 * pairs. The header date is expected to be set by an earlier processor, and field names and row
 * values are paired by position.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Strings;
import com.splunk.dbx.server.dbinput.recordreader.EventPayload;
import com.splunk.dbx.server.dbinput.task.DbInputTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.easybatch.core.marshaller.RecordMarshaller;
import org.easybatch.core.record.Record;
import org.easybatch.core.record.StringRecord;

@Slf4j
public class EventMarshaller implements RecordMarshaller<Record<EventPayload>, StringRecord> {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT);
    /**
     * Shared across instances and used here only to create empty object nodes.
     */
    private final static ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    private final DbInputTask task;
    /**
     * When true, field names are lowercased before they are written into the event text.
     */
    private final boolean lowerFieldName;

    public EventMarshaller(DbInputTask task, boolean lowerFieldName) {
        this.task = task;
        this.lowerFieldName = lowerFieldName;
    }

    @Override
    public StringRecord processRecord(Record<EventPayload> eventRecord) {
        log.debug("action=start_format_hec_events_from_payload record={}", eventRecord);
        StringRecord result = new StringRecord(eventRecord.getHeader(), toJson(eventRecord));
        log.debug("action=finish_format_hec_events record={}", result);
        return result;
    }

    private String toJson(Record<EventPayload> eventRecord) {
        ObjectNode rootNode = mapper.createObjectNode();
        Date indexingTime = eventRecord.getHeader().getCreationDate();
        long indexTime = indexingTime.getTime();
        // Epoch millis become seconds with three decimals, e.g. 1700000000123 gives
        // "1700000000.123". Locale.US keeps the decimal separator a dot. A zero or negative time
        // leaves "time" out of the JSON entirely.
        if (indexTime > 0) {
            String timeString = String.format(Locale.US, "%.3f", indexTime / 1000.0);
            rootNode.put("time", timeString);
        } else {
            log.warn("action=format_hec_events, invalid timestamp was detected, record={}", eventRecord);
        }
        rootNode.set("event", new TextNode(formatEvent(indexingTime, eventRecord.getPayload())));
        rootNode.put("source", task.getSource());
        rootNode.put("sourcetype", task.getSourceType());
        rootNode.put("index", task.getIndex());
        // host is written only when the task has one, while source, sourcetype and index are
        // always put.
        if (task.getHost() != null) {
            rootNode.put("host", task.getHost());
        }
        return rootNode.toString();
    }

    private String formatEvent(Date indexingTime, EventPayload payload) {
        StringBuilder stringBuilder = new StringBuilder();
        // The event prefix uses the JVM default zone, not the connection timezone, so the same
        // instant can print differently on hosts set to different zones.
        LocalDateTime dateTime = LocalDateTime.ofInstant(indexingTime.toInstant(), ZoneId.systemDefault());
        stringBuilder.append(dateTimeFormatter.format(dateTime));
        List<String> row = payload.getRow();
        for (int i = 0; i < row.size(); i++) {
            // Null and empty values are skipped, so fields [ID, NAME] with row ["7", ""] give
            // "<timestamp>, ID=\"7\"". Names are read from getFields() by the row's index, so the
            // field list must be at least as long as the row.
            if (!Strings.isNullOrEmpty(row.get(i))) {
                String fieldName = payload.getFields().get(i);
                if (lowerFieldName) {
                    fieldName = fieldName.toLowerCase();
                }
                stringBuilder.append(", ").append(fieldName).append("=\"").append(row.get(i)).append('\"');
            }
        }
        return stringBuilder.toString();
    }

}
