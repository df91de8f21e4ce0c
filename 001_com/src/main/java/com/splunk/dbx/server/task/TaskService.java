package com.splunk.dbx.server.task;

/**
 * Implementations return false when the task was not added or removed.
 */
public interface TaskService {

    /**
     * remove task from task service.
     */
    boolean removeTask(TaskType taskType, String taskName);

    /**
     * register task to task service.
     */
    boolean addTask(Task task);


}
