/*
 * Keeps running totals for one input configuration under fixed metric names, and exposes that
 * configuration's connection title and JDBC URL. Each listener in this package is built with an
 * instance of it. Record-reading, record-processing and batch-writing callbacks add counts, byte
 * sizes and elapsed milliseconds through the increase methods. The job listener then reads the
 * totals out as key=value strings and calls reset.
 */
package com.splunk.dbx.server.task.listeners;

import com.splunk.dbx.model.conf.InputConf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InputJobMetrics {
    private final InputConf inputConf;

    private static final String RECORD_READ_ERROR_COUNT = "record_read_error_count";
    private static final String FORMAT_HEC_SUCCESS_COUNT = "format_hec_success_count";
    private static final String HEC_UPLOAD_BYTES = "hec_upload_bytes";
    private static final String HEC_UPLOAD_TIME = "hec_upload_time";
    private static final String DB_READ_TIME = "db_read_time";
    private static final String HEC_RECORD_PROCESS_TIME = "hec_record_process_time";

    /**
     * Holds only metrics incremented since the last reset, so a metric that was never touched is
     * absent from the output rather than shown as zero.
     */
    private final Map<String, Long> amountMetricsMap = new HashMap<>();

    public InputJobMetrics(InputConf conf) {
        this.inputConf = conf;
    }

    public String getConnectionTitle() {
        return inputConf.getConnection().getTitle();
    }

    public String getJdbcUrl() {
        return inputConf.getConnection().getJdbcUrl();
    }

    /**
     * Renders each entry as "key=value", e.g. "db_read_time=42"; HashMap iteration order is
     * unspecified, so the order of these strings can vary between calls.
     */
    public List<String> getAmountMetricsCollection() {
        return amountMetricsMap.entrySet().stream()
                .map(p -> p.getKey() + "=" + p.getValue())
                .collect(Collectors.toList());
    }

    public void reset() {
        amountMetricsMap.clear();
    }

    public void increaseReaderErrorCount() {
        increaseRecordReadCountHelper(RECORD_READ_ERROR_COUNT, 1L);
    }

    public void increaseFormatHecSuccessCount() {
        increaseRecordReadCountHelper(FORMAT_HEC_SUCCESS_COUNT, 1L);
    }

    /**
     * Seeds a missing key with 0 so the read below never unboxes null; e.g. a first call with inc
     * 5 stores 5, and a second with inc 3 stores 8. The addition is plain long arithmetic.
     */
    private void increaseAmountMetricsMap(String key, long inc) {
        amountMetricsMap.putIfAbsent(key, 0L);
        long oldValue = amountMetricsMap.get(key);
        amountMetricsMap.put(key, oldValue + inc);
    }

    /**
     * Only forwards to increaseAmountMetricsMap; every public increase method goes through it, the
     * byte and time totals included.
     */
    private void increaseRecordReadCountHelper(String key, long inc) {
        increaseAmountMetricsMap(key, inc);
    }

    public void increaseHecUploadBytes(long bytes) {
        increaseRecordReadCountHelper(HEC_UPLOAD_BYTES, bytes);
    }

    public void increaseHecUploadTime(long uploadTimeInMillieSecond) {
        increaseRecordReadCountHelper(HEC_UPLOAD_TIME, uploadTimeInMillieSecond);
    }

    public void increaseDatabaseReadTime(long dbReadTimeInMillieSecond) {
        increaseRecordReadCountHelper(DB_READ_TIME, dbReadTimeInMillieSecond);
    }

    public void increaseHecRecordProcessTime(long processTimeInMillieSecond) {
        increaseRecordReadCountHelper(HEC_RECORD_PROCESS_TIME, processTimeInMillieSecond);
    }
}
