/*
 * Writes batches of exported search events into the database through an output service. open tags
 * the thread's audit context with the connection name and output title, builds a connector from
 * the connection configuration and creates the service with the column mappings. writeRecords
 * hands each batch's payloads to that service as string maps, and close clears the audit context
 * before closing the service. writeRecords needs open to have run, since the service is null until
 * then.
 */
package com.splunk.dbx.server.dboutput.recordwriter;

import com.google.common.collect.Iterables;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.Mapping;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.service.output.OutputService;
import com.splunk.dbx.service.output.OutputServiceImpl;

import java.util.List;
import java.util.Map;

import org.easybatch.core.record.Batch;
import org.easybatch.core.writer.RecordWriter;

public class DbOutputRecordWriter implements RecordWriter {

    private final OutputConf outputConf;
    private final ConnectionConf connectionConf;
    private final List<Mapping> mappings;
    private final ConnectorFactory connectorFactory;
    /**
     * Created in open; one service serves every batch of the job until close.
     */
    private OutputService outputService;

    public DbOutputRecordWriter(ConnectorFactory connectorFactory,
            OutputConf outputConf,
            ConnectionConf connectionConf,
            List<Mapping> mappings) {
        this.connectorFactory = connectorFactory;
        this.outputConf = outputConf;
        this.connectionConf = connectionConf;
        this.mappings = mappings;
    }

    @Override
    public void open() throws Exception {
        AuditLogger.initMDC("dboutput", outputConf.getConnectionName(), outputConf.getTitle());
        this.outputService = new OutputServiceImpl(connectorFactory.create(connectionConf), outputConf, mappings);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeRecords(Batch batch) {
        // A lazy view, so payloads are cast only as the service iterates them; each payload is a
        // search Event, which is a string-to-string map.
        Iterable<Map<String, String>> events = Iterables.transform(batch, b -> (Map<String, String>) b.getPayload());
        outputService.output(events);
    }

    @Override
    public void close() throws Exception {
        AuditLogger.clearMDC();
        // A service that was never created is tolerated. Its close commits, or rolls back and throws
        // when a write failed, so that failure reaches the job report.
        if (outputService != null) {
            outputService.close();
        }
    }
}
