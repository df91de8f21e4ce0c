/*
 * Writes one log line per finished job that combines the input metrics with the job report from
 * the Easy Batch library. afterJobEnd logs formatReport's output at INFO, and either branch leaves
 * the input metrics reset. formatReport emits space-separated key=value pairs in a fixed order:
 * connection details, the accumulated amounts, job status and parameters, timing and counts, then
 * any custom metrics from the report.
 */
package com.splunk.dbx.server.task.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.easybatch.core.job.JobMetrics;
import org.easybatch.core.job.JobParameters;
import org.easybatch.core.job.JobReport;
import org.easybatch.core.job.JobReportFormatter;
import org.easybatch.core.listener.JobListener;
import org.easybatch.core.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobMetricsListener implements JobListener, JobReportFormatter<String> {
    private static final Logger logger = LoggerFactory.getLogger(JobMetricsListener.class);
    private final InputJobMetrics inputJobMetrics;

    public JobMetricsListener(InputJobMetrics inputJobMetrics) {
        this.inputJobMetrics = inputJobMetrics;
    }

    @Override
    public void beforeJobStart(JobParameters jobParameters) {
    }

    @Override
    public void afterJobEnd(JobReport jobReport) {
        // When INFO is off, formatReport is not called, so the amounts are reset here instead and
        // do not carry over into the next job.
        if (logger.isInfoEnabled()) {
            logger.info("action=collect_job_metrics {}", formatReport(jobReport));
        } else {
            inputJobMetrics.reset();
        }
    }

    @Override
    public String formatReport(JobReport jobReport) {
        List<String> ls = new ArrayList<>();
        ls.add("connection=" + inputJobMetrics.getConnectionTitle());
        ls.add("jdbc_url=" + inputJobMetrics.getJdbcUrl());
        ls.addAll(inputJobMetrics.getAmountMetricsCollection());
        // Reset right after copying the amounts, so the formatted line is the only place this
        // job's totals appear; a second call to formatReport would show no amounts.
        inputJobMetrics.reset();

        ls.add("status=" + jobReport.getStatus());
        ls.add("input_name=" + jobReport.getJobName());
        JobParameters parameters = jobReport.getParameters();
        ls.add("batch_size=" + parameters.getBatchSize());
        ls.add("error_threshold=" + Utils.formatErrorThreshold(parameters.getErrorThreshold()));
        ls.add("is_jmx_monitoring=" + parameters.isJmxMonitoring());

        JobMetrics metrics = jobReport.getMetrics();
        ls.add("start_time=" + Utils.formatTime(metrics.getStartTime()));
        ls.add("end_time=" + Utils.formatTime(metrics.getEndTime()));
        ls.add("duration=" + metrics.getDuration());
        ls.add("read_count=" + metrics.getReadCount());
        ls.add("write_count=" + metrics.getWriteCount());
        ls.add("error_count=" + metrics.getErrorCount());

        Map<String, Object> customMetrics = metrics.getCustomMetrics();
        for (Map.Entry<String, Object> customMetric : customMetrics.entrySet()) {
            ls.add(customMetric.getKey() + "=" + customMetric.getValue());
        }

        StringBuilder sb = new StringBuilder();
        // Spaces inside any pair become underscores so each key=value stays one space-delimited
        // token, e.g. a connection title "my db" yields "connection=my_db".
        ls.forEach(k -> {
            sb.append(k.replace(" ", "_")).append(' ');
        });

        // Drops the trailing separator; the list always holds the connection and report entries,
        // so the builder is never empty here.
        return sb.substring(0, sb.length() - 1);
    }
}
