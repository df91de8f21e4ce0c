/*
 * Attaches the value of the task's rising column to each result-set record by wrapping its header
 * in a RisingInputRecordHeader. The result set itself is passed on unchanged. The value is looked
 * up by column name first and falls back to the column position when the name lookup throws. With
 * neither name nor position configured, the value is an empty string.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.google.common.annotations.VisibleForTesting;
import com.splunk.dbx.server.dbinput.recordreader.RisingInputRecordHeader;
import com.splunk.dbx.server.dbinput.task.DbInputTask;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.easybatch.core.processor.RecordProcessor;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Record;

@Slf4j
public class ExtractRisingColumnValueProcessor implements RecordProcessor<Record<ResultSet>, Record<ResultSet>> {
    private final DbInputTask task;

    public ExtractRisingColumnValueProcessor(DbInputTask inputTask) {
        this.task = inputTask;
    }

    @Override
    public Record<ResultSet> processRecord(Record<ResultSet> rec) throws Exception {
        ResultSet resultSet = rec.getPayload();
        String risingColumnValue = getRisingColumnValue(resultSet);
        return new GenericRecord<>(new RisingInputRecordHeader(rec.getHeader(), risingColumnValue), resultSet);
    }

    @VisibleForTesting
    String getRisingColumnValue(ResultSet resultSet) throws SQLException {
        String risingColumnName = task.getRisingColumnName();
        Integer risingColumnIdx = task.getRisingColumnPosition();
        // The name takes precedence over the position. If the name lookup throws, the position is
        // tried when it is set; otherwise the original SQLException is rethrown to the caller.
        if (risingColumnName != null) {
            try {
                return resultSet.getString(risingColumnName);
            } catch (SQLException ex) {
                log.info("Failed to get rising column value with column name - {}", risingColumnName);
                if (risingColumnIdx != null) {
                    return resultSet.getString(risingColumnIdx);
                }
                throw ex;
            }
        } else if (risingColumnIdx != null) {
            return resultSet.getString(risingColumnIdx);
        }
        // When no rising column is configured, the header gets an empty string, not null.
        return "";
    }
}
