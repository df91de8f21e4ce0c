/*
 * Wraps a Processor as a search command of type events and passes all record processing to it. The
 * with* and accept methods store configuration settings, options and streams on the base class and
 * return this, so calls can be chained before the command runs. Construction fails on a null
 * processor.
 */
package com.splunk.search.command;

import com.splunk.search.support.CommandType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class EventingCommand extends AbstractSearchCommand {
    private final Processor delegate;

    public EventingCommand(Processor delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Processor must not be null");
        }
        this.delegate = delegate;
        addConfig(ConfigurationSettingType.TYPE, CommandType.EVENTS.toString());
    }

    public static EventingCommand create(Processor processor) {
        return new EventingCommand(processor);
    }

    public EventingCommand withRequiredFields(final Set<String> requiredFields) {
        addConfig(ConfigurationSettingType.REQUIRED_FIELDS, requiredFields);
        return this;
    }

    public EventingCommand withClearRequiredFields(boolean clearRequiredFields) {
        addConfig(ConfigurationSettingType.CLEAR_REQUIRED_FIELDS, clearRequiredFields);
        return this;
    }

    public EventingCommand withRetainsEvents(boolean retainsEvents) {
        addConfig(ConfigurationSettingType.RETAINEVENTS, retainsEvents);
        return this;
    }

    public EventingCommand accept(Option... options) {
        addOptions(options);
        return this;
    }

    public EventingCommand withInput(InputStream input) {
        setInput(input);
        return this;
    }

    public EventingCommand withOutput(OutputStream output) {
        setOutput(output);
        return this;
    }

    @Override
    public void process(final CommandContext context,
                        final SearchResults results,
                        final ResultWriter writer) {
        // Context, results and writer are passed through unchanged.
        delegate.process(context, results, writer);
    }
}
