/*
 * Builds, on each call to buildJob, the batch pipeline for one DB input and gives the input's
 * settings to the reader, processors and marshaller that receive this task. Rows go from
 * DbInputRecordReader through indexing-time extraction, then rising-column extraction in advanced
 * mode, then payload building with a row processor chosen by database type. They are then
 * marshalled and sent by HecEventWriter. In advanced mode a CheckpointUpdater holding this task
 * listens to pipeline and batch events. loadCheckpoint and saveCheckpoint pass the current input
 * to the KV Store checkpoint manager.
 */
package com.splunk.dbx.server.dbinput.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.ServerConfig;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.recordreader.DbInputRecordReader;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.ColumnProcessor;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.LimitedColumnLengthProcessor;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.NumericColumnProcessor;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.RowProcessor;
import com.splunk.dbx.server.dbinput.recordreader.columnprocessor.TimezoneAwareProcessor;
import com.splunk.dbx.server.dbinput.recordwriter.CheckpointUpdater;
import com.splunk.dbx.server.dbinput.recordwriter.HecEventWriter;
import com.splunk.dbx.server.dbinput.recordwriter.HttpEventCollectorService;
import com.splunk.dbx.server.dbinput.task.processors.EventMarshaller;
import com.splunk.dbx.server.dbinput.task.processors.EventPayloadProcessor;
import com.splunk.dbx.server.dbinput.task.processors.ExtractIndexingTimeProcessor;
import com.splunk.dbx.server.dbinput.task.processors.ExtractRisingColumnValueProcessor;
import com.splunk.dbx.server.migration.Migrator;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.Task;
import com.splunk.dbx.server.task.listeners.InputJobMetrics;
import com.splunk.dbx.server.task.listeners.JobMetricsListener;
import com.splunk.dbx.server.task.listeners.PipelineMetricsListener;
import com.splunk.dbx.server.task.listeners.RecordReaderMetricsListener;
import com.splunk.dbx.server.task.listeners.RecordWriterMetricsListener;

import java.time.ZoneId;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.easybatch.core.job.Job;
import org.easybatch.core.job.JobBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled task that turns one DB input into an Easy Batch job writing rows to HTTP Event
 * Collector.
 */
public class DbInputTask extends Task {
    private static final Logger logger = LoggerFactory.getLogger(DbInputTask.class);
    private final HttpEventCollectorService hecService;
    /**
     * Not final, because setInputConf can replace it after construction. The new value changes
     * what later job builds, checkpoint calls, equals and hashCode see, while the name given to
     * the superclass was fixed from the title at construction.
     */
    private InputConf inputConf;
    private final ConnectionConf connectionConf;
    private final DbInputCheckpointManager dbInputCheckpointManager;
    private final Migrator<InputConf> inputConfMigrator;

    public DbInputTask(ConnectorFactory connectorFactory,
                       HttpEventCollectorService hecService,
                       InputConf inputConfig,
                       ConnectionConf connectionConf,
                       DbInputCheckpointManager dbInputCheckpointManager,
                       Migrator<InputConf> inputConfMigrator) {
        super(connectorFactory, inputConfig.getTitle());
        this.hecService = hecService;
        this.inputConf = inputConfig;
        this.connectionConf = connectionConf;
        this.dbInputCheckpointManager = dbInputCheckpointManager;
        this.inputConfMigrator = inputConfMigrator;
    }

    public boolean isAdvancedMode() {
        return inputConf.isAdvancedMode();
    }

    @Override
    protected Job buildJob() {
        logger.debug("action=build_scheduled_job_for_db_input input={}", getName());
        // A new instance is made on each build, and the writer and the four metric listeners share
        // it.
        InputJobMetrics inputJobMetrics = new InputJobMetrics(inputConf);
        JobBuilder jobBuilder = createJobBuilder();
        // Easy Batch runs processors in the order they are registered. The rising-column
        // extraction added here therefore runs after ExtractIndexingTimeProcessor from
        // createJobBuilder and before EventPayloadProcessor below.
        if (isAdvancedMode()) {
            CheckpointUpdater checkpointUpdater = new CheckpointUpdater(this);
            jobBuilder
                .processor(new ExtractRisingColumnValueProcessor(this))
                .pipelineListener(checkpointUpdater)
                .batchListener(checkpointUpdater);
        }
        return jobBuilder
                .processor(new EventPayloadProcessor(getName(), getRowProcessor()))
                .marshaller(new EventMarshaller(this, hecService.getHecConfiguration().getLowerCaseFieldName()))
                .writer(new HecEventWriter(hecService, inputJobMetrics))
                .readerListener(new RecordReaderMetricsListener(inputJobMetrics))
                .pipelineListener(new PipelineMetricsListener(inputJobMetrics))
                .writerListener(new RecordWriterMetricsListener(inputJobMetrics))
                .jobListener(new JobMetricsListener(inputJobMetrics))
                .build();
    }

    @VisibleForTesting
    protected JobBuilder createJobBuilder() {
        return new JobBuilder().named(getName())
                .batchSize(inputConf.getBatchUploadSize())
                .reader(new DbInputRecordReader(getConnectorFactory(), this, inputConfMigrator))
                .processor(new ExtractIndexingTimeProcessor(this));
    }

    public InputConf getInputConf() {
        return inputConf;
    }

    public void setInputConf(InputConf inputConf) {
        this.inputConf = inputConf;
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
        DbInputTask that = (DbInputTask) o;
        // Equality uses the name, input and connection configuration. hashCode leaves the name
        // out, which still gives equal tasks equal hash codes.
        return Objects.equal(getName(), that.getName()) &&
                Objects.equal(inputConf, that.inputConf) &&
                Objects.equal(connectionConf, that.connectionConf);
    }

    /**
     * Both checkpoint calls use the current inputConf; the manager throws IllegalArgumentException
     * when that input is not in advanced mode.
     */
    public Checkpoint loadCheckpoint() {
        return dbInputCheckpointManager.load(inputConf);
    }

    public Checkpoint saveCheckpoint(String value, Integer type) {
        return dbInputCheckpointManager.save(inputConf, value, type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(inputConf, connectionConf);
    }

    public int getLimit() {
        return inputConf.getMaxRows();
    }

    public boolean isLimited() {
        // A maximum row count of zero or below means no limit. For example, 0 gives false, while
        // 500 gives true and getLimit returns 500.
        return inputConf.getMaxRows() > 0;
    }

    public String getSource() {
        // The source falls back to the input title when none is configured.
        if (inputConf.getSource() == null) {
            return inputConf.getTitle();
        } else {
            return inputConf.getSource();
        }
    }

    private RowProcessor getRowProcessor() {
        final ConnectionConf connection = getConnectionConf();
        ZoneId timezone = getZoneId(connection);
        // Oracle connections get NumericColumnProcessor ahead of the timezone and length
        // processors; other connections get only those two, in the same order.
        return isOracleInput(connection) ? getOracleRowProcessors(timezone) : getDefaultRowProcessors(timezone);
    }

    private static RowProcessor getOracleRowProcessors(ZoneId timezone) {
        return new RowProcessor(Arrays.<ColumnProcessor>asList(
            new NumericColumnProcessor(),
            new TimezoneAwareProcessor(timezone),
            new LimitedColumnLengthProcessor(ServerConfig.INSTANCE.maxColumnValueLength())));
    }

    private static RowProcessor getDefaultRowProcessors(ZoneId timezone) {
        return new RowProcessor(Arrays.<ColumnProcessor>asList(
            new TimezoneAwareProcessor(timezone),
            new LimitedColumnLengthProcessor(ServerConfig.INSTANCE.maxColumnValueLength())));
    }

    private boolean isOracleInput(ConnectionConf conn) {
        // An input counts as Oracle when the connection's service class contains OracleJDBC; a
        // null service class counts as non-Oracle.
        return conn.getServiceClass() != null && conn.getServiceClass().contains("OracleJDBC");
    }

    private ZoneId getZoneId(ConnectionConf connectionConf) {
        String timezone = connectionConf.getTimezone();
        // Returns null when local timezone conversion is off or no timezone is set, and
        // TimezoneAwareProcessor then receives that null. A non-empty but unknown zone id makes
        // ZoneId.of throw, which fails the job build.
        if (connectionConf.isLocalTimezoneConversionEnabled() && StringUtils.isNotEmpty(timezone)) {
            return ZoneId.of(timezone);
        }
        return null;
    }

    public String getHost() {
        // The input's own host wins; otherwise the connection's host is used.
        if (inputConf.getHost() != null) {
            return inputConf.getHost();
        } else {
            return getConnectionConf().getHost();
        }
    }

    public String getSourceType() {
        return inputConf.getSourceType();
    }

    public String getIndex() {
        return inputConf.getIndex();
    }

    public Integer getRisingColumnPosition() {
        return inputConf.getRisingColumnPosition();
    }

    public String getRisingColumnName() {
        return inputConf.getRisingColumnName();
    }
}
