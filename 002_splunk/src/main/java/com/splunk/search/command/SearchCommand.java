/*
 * Contract for a runnable search command: options, a configuration map built from a context, input
 * and output streams, record processing into a writer, and an entry point taking argument strings.
 */
package com.splunk.search.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface SearchCommand extends Serializable {
    public List<Option> getOptions();

    public Map<String, Object> buildConfiguration(CommandContext context);

    public InputStream getInput();

    public OutputStream getOutput();

    public void process(CommandContext context, SearchResults results, ResultWriter writer);

    public void run(String... args);
}
