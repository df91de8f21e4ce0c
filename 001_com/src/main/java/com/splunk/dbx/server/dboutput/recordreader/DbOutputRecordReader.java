/*
 * Streams the results of a search export as Easy Batch records for a database output job. open
 * builds export arguments from the output configuration, posts them to the v1 or v2 export
 * endpoint and parses the XML response. readRecord then pulls one event per call and wraps it with
 * a sequence-numbered header, returning null once the results run out. close resets the counter
 * and closes the parser. readRecord depends on open having run first, since the parser field stays
 * null until then.
 */
package com.splunk.dbx.server.dboutput.recordreader;

import com.google.common.base.Strings;
import com.splunk.Args;
import com.splunk.Event;
import com.splunk.JobExportArgs;
import com.splunk.ResponseMessage;
import com.splunk.ResultsReader;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.splunkclient.Namespace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

import org.easybatch.core.reader.RecordReader;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Header;
import org.easybatch.core.record.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbOutputRecordReader implements RecordReader {

    /**
     * Relative endpoint paths, resolved under the namespace by fullpath; the v2 path is used when
     * the service reports the v2 search API as enabled.
     */
    static final String EXPORT_V1_API = "search/jobs/export";
    static final String EXPORT_V2_API = "search/v2/jobs/export";

    private static final Logger logger = LoggerFactory.getLogger(DbOutputRecordReader.class);
    /**
     * Field names sent as the "f" parameter, so the export returns just the fields the mappings
     * read.
     */
    private final Set<String> header;
    private final Service service;
    /**
     * Null until open; close checks for this so closing an unopened reader does nothing to the
     * parser.
     */
    private ResultsReader reader;
    private final String name;
    private final OutputConf outputConf;
    /**
     * The first record gets 0; close resets it, so a reader opened again after a retry restarts at
     * 0.
     */
    private long sequenceNumber = 0;

    public DbOutputRecordReader(Service service, OutputConf outputConf, String name, Set<String> header) {
        this.name = name;
        this.service = service;
        this.header = header;
        this.outputConf = outputConf;
    }

    /**
     * Generate export job and open data stream
     */
    @Override
    public void open() throws Exception {
        JobExportArgs args = getJobExportArgs();
        // Fixed owner and app namespace under which the export endpoint path is resolved.
        Namespace namespace = new Namespace("nobody", "splunk_app_db_connect");
        this.reader = export(args, namespace);
    }

    private JobExportArgs getJobExportArgs() {
        JobExportArgs args = new JobExportArgs();
        args.setOutputMode(JobExportArgs.OutputMode.XML);
        // The timeout is only set when configured; otherwise the request carries no maximum time.
        if (outputConf.getSearchTimeout() != null) {
            args.setMaximumTime(outputConf.getSearchTimeout());
        }
        args.put("f", header.toArray(new String[0]));
        // Preview is off, so the stream carries only final results and not partial previews.
        args.put("preview", "0");
        args.put("search", getSearch());
        // Null or empty time bounds are left out of the request entirely.
        if (!Strings.isNullOrEmpty(outputConf.getQueryEarliestTime())) {
            args.setEarliestTime(outputConf.getQueryEarliestTime());
        }
        if (!Strings.isNullOrEmpty(outputConf.getQueryLatestTime())) {
            args.setLatestTime(outputConf.getQueryLatestTime());
        }
        return args;
    }

    private String getSearch() {
        // Example: "index=main" becomes "search index=main", "| inputlookup x" is kept as is, and
        // a saved search named "daily" becomes "|savedsearch daily".
        String search = outputConf.getSearch().trim();
        if (outputConf.isSavedSearch()) {
            search = "|savedsearch " + outputConf.getSearch();
        } else if (!search.startsWith("search ") && !search.startsWith("|")) {
            search = "search " + search;
        }
        return search;
    }

    ResultsReader export(Args args, Namespace namespace) throws IOException {
        // Segmentation defaults to none; a value a caller already put in the arguments is kept.
        if (!args.containsKey("segmentation")) {
            args.put("segmentation", "none");
        }
        String fullpath;
        if (service.enableV2SearchApi()) {
            fullpath = service.fullpath(EXPORT_V2_API, namespace);
        } else {
            fullpath = service.fullpath(EXPORT_V1_API, namespace);
        }
        ResponseMessage response = service.post(fullpath, args);
        InputStream is = new SearchJobInputStream(response.getContent());
        return new ResultsReaderXml(is);
    }

    /**
     * Read the next exported event as a record
     */
    @Override
    public Record<?> readRecord() throws Exception {
        // getNextEvent returns null when the export has no more results.
        Event record = reader.getNextEvent();
        if (record != null) {
            // The header takes the current number before incrementing it, a source of "dbxoutput:"
            // plus the task name, and the read time.
            Header header = new Header(sequenceNumber++, "dbxoutput:" + name, new Date());
            logger.debug("action=read_record output_name={} sequence={}", outputConf.getName(), sequenceNumber);
            return new GenericRecord<>(header, record);
        } else {
            // Null tells the Easy Batch job that the data is exhausted.
            return null;
        }
    }

    /**
     * Close stream and clean up resources
     */
    @Override
    public void close() throws Exception {
        sequenceNumber = 0;
        if (reader != null) {
            this.reader.close();
        }
    }

    /**
     * Wraps the response body; bulk reads go straight to the wrapped stream.
     */
    private static class SearchJobInputStream extends FilterInputStream {

        SearchJobInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

    }
}
