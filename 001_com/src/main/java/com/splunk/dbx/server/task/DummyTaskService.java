package com.splunk.dbx.server.task;

/**
 * Task service that accepts no tasks.
 */
public class DummyTaskService implements TaskService {

    @Override
    public boolean removeTask(TaskType type, String taskName) {
        return false;
    }

    @Override
    public boolean addTask(Task task) {
        // Always false, so every add is reported as rejected.
        return false;
    }

}
