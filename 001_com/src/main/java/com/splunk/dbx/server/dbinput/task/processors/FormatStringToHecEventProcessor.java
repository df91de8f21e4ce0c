/*
 * Builds the event body as one text line: the payload time formatted by TimestampUtils, followed
 * by a name="value" pair for each non-empty column. For example, columns id and name holding "7"
 * and "" produce `<time>, id="7"`.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.google.common.base.Strings;
import com.splunk.dbx.server.dbinput.recordreader.EventPayload;
import com.splunk.dbx.server.dbinput.recordwriter.HecEvent;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.task.listeners.InputJobMetrics;
import com.splunk.dbx.utils.TimestampUtils;

import java.util.List;

public class FormatStringToHecEventProcessor extends FormatHecEventBaseProcessor {
    public FormatStringToHecEventProcessor(DbInputTask task, InputJobMetrics inputJobMetrics) {
        super(task, inputJobMetrics);
    }

    @Override
    protected HecEvent buildHecEventImpl(EventPayload payload) {
        StringBuilder stringBuilder = new StringBuilder();

        // Add time when it's not in json format
        stringBuilder.append(TimestampUtils.generate(payload.getTime()));

        List<String> row = payload.getRow();
        for (int i = 0; i < row.size(); i++) {
            // Null or empty values leave no pair at all, not even an empty one.
            if (Strings.isNullOrEmpty(row.get(i))) {
                continue;
            }

            // Field names come from the same index as the values.
            stringBuilder.append(", ").append(payload.getFields().get(i)).append("=\"").append(row.get(i)).append('"');
        }

        return new HecEvent(stringBuilder.toString());
    }
}
