/*
 * Holds task definitions in memory, keyed by task name, in a Guava cache built with no size or
 * expiry limit, so entries stay until remove() invalidates them; a put with an existing name
 * replaces the entry.
 */
package com.splunk.dbx.server.task;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.Map;

public class TaskStore {
    private final Cache<String, Task> taskDefs = CacheBuilder.newBuilder().build();

    private final String taskStoreName = "in-memory-task-store";

    public Task getTask(String taskName) {
        return taskDefs.getIfPresent(taskName);
    }

    public void put(String taskName, Task taskDef) {
        taskDefs.put(taskName, taskDef);
    }

    public Map<String, Task> getAllTasks() {
        // A read-only live view: later puts and removals show through it.
        return Collections.unmodifiableMap(taskDefs.asMap());
    }

    @Override
    public String toString() {
        return String.format("%s[%s tasks]", taskStoreName, taskDefs.size());
    }

    public void remove(String name) {
        taskDefs.invalidate(name);
    }
}
