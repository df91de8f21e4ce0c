/*
 * Base for a named task that builds its easybatch Job lazily. getJob calls buildJob on first use
 * and then returns the same Job, while subclasses supply the job and its connection settings.
 */
package com.splunk.dbx.server.task;

import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.model.conf.ConnectionConf;

import org.apache.commons.lang3.Validate;
import org.easybatch.core.job.Job;

public abstract class Task {

    private final ConnectorFactory connectorFactory;
    private final String name;
    private Job job;

    protected Task(ConnectorFactory connectorFactory, String name) {
        this.connectorFactory = connectorFactory;
        // A null name makes Validate.notNull throw NullPointerException, and the connector factory
        // is stored without any check.
        Validate.notNull(name, "Name must not be null");
        this.name = name;
    }

    public ConnectorFactory getConnectorFactory() {
        return connectorFactory;
    }

    public Job getJob() {
        if (job == null) {
            job = buildJob();
        }
        return job;
    }

    public String getName() {
        return name;
    }

    protected abstract Job buildJob();

    public abstract ConnectionConf getConnectionConf();
}
