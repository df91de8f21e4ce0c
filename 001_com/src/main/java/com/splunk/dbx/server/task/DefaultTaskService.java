/*
 * Keeps a registry of tasks keyed by name and task type in step with a Quartz-based job scheduler:
 * a task enters the registry only after it is scheduled and leaves it only after it is
 * unscheduled. start() starts the scheduler, schedules each task the injected loaders return, and
 * then subscribes to the event bus. After that, the connection and identity change handlers copy
 * new settings into the configuration objects held by registered tasks. stop() stops the scheduler
 * but leaves the registry as it is.
 */
package com.splunk.dbx.server.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.server.api.service.event.UpdateConnectionEvent;
import com.splunk.dbx.server.api.service.event.UpdateIdentityEvent;
import com.splunk.dbx.server.util.SkipNullBeanUtilsBean;
import com.splunk.dbx.utils.UnixCronToQuartzCronConverter;

import io.dropwizard.lifecycle.Managed;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.easybatch.core.job.Job;
import org.easybatch.extensions.quartz.JobScheduler;
import org.easybatch.extensions.quartz.JobSchedulerException;
import org.glassfish.hk2.api.IterableProvider;
import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class DefaultTaskService implements Managed, TaskService {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTaskService.class);

    @VisibleForTesting
    Table<String, TaskType, Task> taskRegistry = HashBasedTable.create();

    @Inject
    private IterableProvider<TaskLoader<? extends Task>> taskLoaders;

    @Inject
    private JobScheduler jobScheduler;

    @Inject
    private EventBus eventBus;

    /**
     * copyProperties(dest, orig) writes the event's values onto the configuration object the task
     * already holds.
     */
    private static final BeanUtilsBean SKIP_NULL_BEAN_UTILS_BEAN = new SkipNullBeanUtilsBean();

    /**
     * triggered when connection configuration changed
     * update connection properties for registered tasks using that connection
     */
    @Subscribe
    public void onConnectionChange(UpdateConnectionEvent event) throws InvocationTargetException, IllegalAccessException {
        logger.info("action=on_connection_change_event connection_name={}", event.getConnectionConf().getName());

        // Tasks are matched by connection name only, and each match has its ConnectionConf updated
        // in place rather than replaced.
        for (Task task : taskRegistry.values()) {
            ConnectionConf connectionConf = task.getConnectionConf();
            if (connectionConf.getName().equals(event.getConnectionConf().getName())) {
                logger.info("action=on_connection_change_event update_task={}", task.getName());
                SKIP_NULL_BEAN_UTILS_BEAN.copyProperties(connectionConf, event.getConnectionConf());
            }
        }
    }

    /**
     * triggered when identity configuration changed
     * update identity properties for registered tasks using that identity
     */
    @Subscribe
    public void onIdentityChange(UpdateIdentityEvent event) throws InvocationTargetException, IllegalAccessException {
        logger.info("action=on_identity_change_event identity_name={}", event.getIdentityConf().getName());

        for (Task task : taskRegistry.values()) {
            // The identity is reached through the task's connection, so a task matches when its
            // connection's identity has the event's name.
            IdentityConf identityConf = task.getConnectionConf().getIdentity();
            if (identityConf.getName().equals(event.getIdentityConf().getName())) {
                logger.info("action=on_identity_change_event update_task={}", task.getName());
                SKIP_NULL_BEAN_UTILS_BEAN.copyProperties(identityConf, event.getIdentityConf());
            }
        }
    }

    @Override
    public boolean removeTask(TaskType taskType, String taskName) {
        Task task = taskRegistry.get(taskName, taskType);
        if (task == null) {
            logger.warn("action=remove_task task_name={} task_type={} not registered.", taskName, taskType);
            return false;
        }
        // The registry entry is dropped only after the scheduler side succeeds; on a scheduler
        // error the task stays registered and false is returned, so the call can be retried.
        if (removeTaskFromScheduler(task)) {
            taskRegistry.remove(taskName, taskType);
            return true;
        }
        return false;
    }

    @Override
    public boolean addTask(Task task) {
        /**
         * If the task already exists, skip adding the task.
         */
        if (taskRegistry.contains(task.getName(), task.getType())) {
            logger.warn("action=add_task task already exist");
            return false;
        }

        // The registry is written only after scheduling succeeds, so a failed schedule leaves no
        // entry and a later addTask with the same name and type can try again.
        if (addTaskToScheduler(task)) {
            taskRegistry.put(task.getName(), task.getType(), task);
            return true;
        }

        return false;
    }

    private boolean isTaskScheduled(Task task) throws JobSchedulerException {
        return jobScheduler.isScheduled(task.getJob());
    }

    private boolean removeTaskFromScheduler(Task task) {
        try {
            logger.info("action=removing_task_from_scheduler task={} type={}", task.getName(), task.getType().name());
            if (isTaskScheduled(task)) {
                // A task that is not currently scheduled still counts as removed, so removeTask
                // clears its registry entry.
                jobScheduler.unschedule(task.getJob());
            }
            return true;
        } catch (JobSchedulerException e) {
            logger.warn("action=remove_task_from_scheduler encounter error", e);
            return false;
        }
    }

    private boolean addTaskToScheduler(Task task) {
        try {
            // A job the scheduler already knows is treated as success, so addTask registers it
            // without scheduling it a second time.
            if (isTaskScheduled(task)) {
                logger.warn("action=add_task_into_scheduler task={} type={} try to add a task which already scheduled", task.getName(), task.getType());
                return true;
            }

            Integer interval = task.getInterval();
            Job job = task.getJob();
            // A non-null interval wins over any cron expression, and interval jobs start at the
            // current time; otherwise the task's Unix-style cron string is first converted to
            // Quartz syntax.
            if (interval != null) {
                logger.info("action=add_task_to_scheduler task={} interval={}", task, interval);
                jobScheduler.scheduleAtWithInterval(job, new Date(), interval);
            } else {
                String cronExpression = UnixCronToQuartzCronConverter.convert(task.getCronExpression());
                logger.info("action=add_task_to_scheduler task={} cron={}", task, cronExpression);
                jobScheduler.scheduleCron(job, cronExpression);
            }
            return true;
        } catch (Exception e) {
            logger.error("action=add_task_to_scheduler_failed task={}", task.getName(), e);
            return false;
        }
    }

    @Override
    public void start() throws Exception {
        // The scheduler starts before any task is added and the bus registration comes last, so
        // change events arrive only once the loaded tasks are in the registry. An exception from a
        // loader leaves start() before that registration.
        jobScheduler.start();
        // delegate to task loaders to load tasks
        taskLoaders.forEach(loader -> {
            Collection<? extends Task> tasks = loader.load();
            for (Task task : tasks) {
                // The result is ignored: duplicates and scheduling failures are logged and
                // skipped.
                addTask(task);
            }
        });
        // register self to eventbus, to listen change
        eventBus.register(this);
    }

    @Override
    public void stop() throws Exception {
        // Only the scheduler is stopped; the registry entries remain.
        logger.info("action=try_to_graceful_stop_task_service");
        // stop job scheduler, will wait for completing jobs
        jobScheduler.stop(true);
    }
}
