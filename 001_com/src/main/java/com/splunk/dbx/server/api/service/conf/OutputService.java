/*
 * Configuration contract for outputs, adding an on-demand task run by name that returns a job
 * report.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.server.api.model.DbxOutput;

import org.easybatch.core.job.JobReport;

public interface OutputService extends ConfigService<DbxOutput> {
    JobReport runTask(String name) throws NotFoundException;
}
