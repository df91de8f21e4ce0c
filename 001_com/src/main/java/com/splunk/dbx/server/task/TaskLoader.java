/*
 * Loads a task of type T for a type string, wrapped in an Optional.
 */
package com.splunk.dbx.server.task;

import java.util.Optional;

public interface TaskLoader<T extends Task> {

    Optional<T> load(String type);
}
