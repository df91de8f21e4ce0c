/*
 * Configuration contract for inputs. It adds on-demand task runs that return an Easy Batch job
 * report, and saving or loading checkpoints either by input name or by input configuration.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.api.model.DbxInput;
import com.splunk.dbx.server.task.Checkpoint;

import org.easybatch.core.job.JobReport;

public interface InputService extends ConfigService<DbxInput> {
    JobReport runTask(String inputName) throws NotFoundException;

    Checkpoint saveCheckpoint(String name, Checkpoint checkpoint) throws NotFoundException;

    Checkpoint saveCheckpoint(InputConf checkpoint, Checkpoint checkpoint1);

    Checkpoint loadCheckpoint(String checkpointName) throws NotFoundException;
}
