package com.splunk.search.command;

/**
 * Generator, generates records under specific conditions.
 */
public interface Generator {
    /**
     * Generates records through given ResultWriter.
     *
     * @param context SearchCommand context
     * @param writer the writer for write records
     */
    void generate(final CommandContext context, final ResultWriter writer);
}
