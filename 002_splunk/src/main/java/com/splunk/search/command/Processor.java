package com.splunk.search.command;

/**
 * Processor is the basic interface for process events.
 */
public interface Processor {

    /**
     * Called when processor processes records.
     *
     * @param context SearchCommand context
     * @param results input records
     * @param writer output result writer
     */
    void process(final CommandContext context,
                 final SearchResults results,
                 final ResultWriter writer);
}
