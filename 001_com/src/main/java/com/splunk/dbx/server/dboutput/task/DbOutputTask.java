/*
 * Builds the Easy Batch job that runs one scheduled database output. buildJob joins a
 * search-export reader, wrapped in a retry decorator, to a database writer and sets the batch
 * size. The fields the export requests come from the input names of the output's mappings, so the
 * reader and writer agree on the columns. Tasks compare equal by name, output configuration and
 * connection configuration, which lets callers tell whether a reloaded output changed.
 */
package com.splunk.dbx.server.dboutput.task;

import com.splunk.Service;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.Mapping;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.server.dboutput.recordreader.DbOutputRecordReader;
import com.splunk.dbx.server.dboutput.recordwriter.DbOutputRecordWriter;
import com.splunk.dbx.server.recordreader.RetryableRecordReaderDecorator;
import com.splunk.dbx.server.task.Task;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.easybatch.core.job.Job;
import org.easybatch.core.job.JobBuilder;
import org.easybatch.core.reader.RecordReader;
import org.easybatch.core.retry.RetryPolicy;
import org.easybatch.core.writer.RecordWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbOutputTask extends Task {
    private static final Logger logger = LoggerFactory.getLogger(DbOutputTask.class);
    private final Service splunkService;
    private final OutputConf outputConf;
    private final ConnectionConf connectionConf;

    public DbOutputTask(
            Service splunkService,
            ConnectorFactory connectorFactory,
            OutputConf outputConfig,
            ConnectionConf connectionConf) {
        super(connectorFactory, outputConfig.getTitle());
        this.splunkService = splunkService;
        this.outputConf = outputConfig;
        this.connectionConf = connectionConf;
    }

    @Override
    protected Job buildJob() {
        logger.debug("action=build_scheduled_job_for_db_output output={}", getName());

        RecordReader searchReader = getRetryableSearchReader();
        RecordWriter databaseWriter = new DbOutputRecordWriter(getConnectorFactory(),
                outputConf, connectionConf, outputConf.getMappings());

        // Example: a batch size of null, 0 or -5 gives 1000; 500 stays 500.
        Integer batchSize = getBatchSizeOrDefault();
        logger.debug("action=build_scheduled_job_for_db_output with batch_size={}", batchSize);
        return new JobBuilder()
                .named(getName())
                .reader(searchReader)
                .writer(databaseWriter)
                .batchSize(batchSize)
                .build();
    }

    private RecordReader getRetryableSearchReader() {
        Set<String> headers = getHeaders();
        RecordReader searchReader = new DbOutputRecordReader(splunkService, outputConf, getName(), headers);
        // The configured retry delay is taken as seconds, and the attempt count is at least 1.
        RetryPolicy retryPolicy = new RetryPolicy(getRetryAttempts(), outputConf.getRetryDelay(), TimeUnit.SECONDS);
        return new RetryableRecordReaderDecorator(searchReader, retryPolicy);
    }

    private int getRetryAttempts() {
        // Example: 0 or -3 gives 1 attempt, 5 gives 5.
        return outputConf.getRetryAttempts() > 0 ? outputConf.getRetryAttempts() : 1;
    }

    /**
     * Read headers from outputConf
     *
     * @return headers
     */
    private Set<String> getHeaders() {
        // Collected into a set, so two mappings that both read "host" request that field only
        // once.
        return outputConf.getMappings().stream().map(Mapping::getInput).collect(Collectors.toSet());
    }

    private Integer getBatchSizeOrDefault() {
        if (outputConf.getBatchSize() == null || outputConf.getBatchSize() <= 0) {
            return 1000;
        }
        return outputConf.getBatchSize();
    }

    @Override
    public ConnectionConf getConnectionConf() {
        return connectionConf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbOutputTask that = (DbOutputTask) o;
        // The name is compared in addition to both configurations, so equal configurations under
        // different task names are not equal.
        return Objects.equals(getName(), that.getName()) &&
                Objects.equals(outputConf, that.outputConf) &&
                Objects.equals(connectionConf, that.connectionConf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), outputConf, connectionConf);
    }
}
