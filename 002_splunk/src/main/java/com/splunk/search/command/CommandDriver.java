/*
 * Contract for running one search command from start to end.
 */
package com.splunk.search.command;

interface CommandDriver {
    void execute(SearchCommand command);
}
