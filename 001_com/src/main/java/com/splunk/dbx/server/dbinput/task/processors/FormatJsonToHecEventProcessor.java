/*
 * Builds the event body as a JSON object that maps each field name to its row value, stored as a
 * string. Null or empty values are left out, and when two columns share a name only the first
 * non-empty value is kept.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.splunk.dbx.server.dbinput.recordreader.EventPayload;
import com.splunk.dbx.server.dbinput.recordwriter.HecEvent;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.task.listeners.InputJobMetrics;

import java.util.List;

public class FormatJsonToHecEventProcessor extends FormatHecEventBaseProcessor {
    private static ObjectMapper mapper = new ObjectMapper();

    public FormatJsonToHecEventProcessor(DbInputTask task, InputJobMetrics inputJobMetrics) {
        super(task, inputJobMetrics);
    }

    @Override
    protected HecEvent buildHecEventImpl(EventPayload payload) {
        ObjectNode eventNode = mapper.createObjectNode();

        List<String> row = payload.getRow();
        for (int i = 0; i < row.size(); i++) {
            if (Strings.isNullOrEmpty(row.get(i))) {
                continue;
            }

            // Names are looked up by the same index as the values, so the field list must be at
            // least as long as the row.
            String fieldName = payload.getFields().get(i);
            // A later column with the same name never overwrites an earlier one.
            if (!eventNode.has(fieldName)) {
                eventNode.put(fieldName, row.get(i));
            }
        }

        return new HecEvent(eventNode);
    }
}
