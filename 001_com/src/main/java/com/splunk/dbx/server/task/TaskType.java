/*
 * The two task kinds, input and output, named in lower case.
 */
package com.splunk.dbx.server.task;

public enum TaskType {
    input,
    output
}
