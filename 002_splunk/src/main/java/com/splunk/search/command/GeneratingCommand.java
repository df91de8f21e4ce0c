/*
 * Wraps a Generator as a search command that produces records instead of consuming them. Its
 * settings mark it as generating and, unless a type is already present, as streaming. The with*
 * methods add further settings and streams and return this for chaining, and withType rejects null
 * and sets the type through addConfig. Processing ignores the incoming results and asks the
 * generator to write records.
 */
package com.splunk.search.command;

import com.splunk.search.support.CommandType;

import java.io.InputStream;
import java.io.OutputStream;

public class GeneratingCommand extends AbstractSearchCommand {
    private final Generator delegate;

    public GeneratingCommand(final Generator generator) {
        if (generator == null) {
            throw new IllegalArgumentException("Generator must not be null");
        }
        this.delegate = generator;
        addConfig(ConfigurationSettingType.GENERATING, true);
        // putIfAbsent keeps any TYPE already in settings, so streaming is only a default.
        settings.putIfAbsent(ConfigurationSettingType.TYPE, CommandType.STREAMING.toString());
    }

    public static GeneratingCommand create(final Generator generator) {
        return new GeneratingCommand(generator);
    }

    public GeneratingCommand withDistributed(boolean distributed) {
        addConfig(ConfigurationSettingType.DISTRIBUTED, distributed);
        return this;
    }

    public GeneratingCommand withType(final CommandType type) {
        if (type == null) {
            throw new IllegalArgumentException("CommandType must not be null");
        }
        addConfig(ConfigurationSettingType.TYPE, type.toString());
        return this;
    }

    public GeneratingCommand withGeneratesTimeOrder(boolean generatesTimeOrder) {
        addConfig(ConfigurationSettingType.GENERATES_TIMEORDER, generatesTimeOrder);
        return this;
    }

    public GeneratingCommand withLocal(boolean local) {
        addConfig(ConfigurationSettingType.LOCAL, local);
        return this;
    }

    public GeneratingCommand withRetainsEvents(boolean retainsEvents) {
        addConfig(ConfigurationSettingType.RETAINEVENTS, retainsEvents);
        return this;
    }

    public GeneratingCommand withStreaming(boolean streaming) {
        addConfig(ConfigurationSettingType.STREAMING, streaming);
        return this;
    }

    public GeneratingCommand accept(Option... options) {
        addOptions(options);
        return this;
    }

    public GeneratingCommand withInput(InputStream input) {
        setInput(input);
        return this;
    }

    public GeneratingCommand withOutput(OutputStream output) {
        setOutput(output);
        return this;
    }

    @Override
    public void process(final CommandContext context,
                        final SearchResults results,
                        final ResultWriter writer) {
        // The results argument is unused: a generator gets only the context and the writer.
        delegate.generate(context, writer);
    }
}
