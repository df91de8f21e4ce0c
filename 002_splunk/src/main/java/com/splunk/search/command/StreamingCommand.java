/*
 * Turns a Processor into a streaming search command. The with* methods record settings and return
 * this for chaining, and buildConfiguration adds a version-dependent type setting before the base
 * class assembles the map. process hands every call straight to the wrapped processor.
 */
package com.splunk.search.command;

import com.splunk.search.support.CommandType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public class StreamingCommand extends AbstractSearchCommand {
    private final Processor delegate;

    /**
     * Rejecting null here means process never has to check the delegate.
     */
    public StreamingCommand(Processor processor) {
        if (processor == null) {
            throw new IllegalArgumentException("Processor must not be null");
        }
        delegate = processor;
    }

    public static StreamingCommand create(Processor processor) {
        return new StreamingCommand(processor);
    }

    @Override
    public void process(CommandContext context, SearchResults results, ResultWriter writer) {
        delegate.process(context, results, writer);
    }

    @Override
    public Map<String, Object> buildConfiguration(CommandContext context) {

        // Any version besides V1 and V2 fails with AssertionError rather than yielding a
        // configuration.
        switch (context.getVersion()) {
            case V1:
                // V1 gets no type setting; a true streaming flag marks the command instead.
                this.addConfig(ConfigurationSettingType.STREAMING, true);
                return super.buildConfiguration(context);
            case V2:
                // Boolean.TRUE.equals treats an unset DISTRIBUTED setting like false:
                // withDistributed(true) yields type streaming, while omitting it or passing false
                // yields stateful.
                if (Boolean.TRUE.equals(this.settings.get(ConfigurationSettingType.DISTRIBUTED))) {
                    this.addConfig(ConfigurationSettingType.TYPE, CommandType.STREAMING.toString());
                } else {
                    this.addConfig(ConfigurationSettingType.TYPE, CommandType.STATEFUL.toString());
                }
                return super.buildConfiguration(context);
            default:
                throw new AssertionError("Version: " + context.getVersion());
        }
    }

    public StreamingCommand withRequiredFields(Set<String> requiredFields) {
        addConfig(ConfigurationSettingType.REQUIRED_FIELDS, requiredFields);
        return this;
    }

    public StreamingCommand withLocal(boolean local) {
        addConfig(ConfigurationSettingType.LOCAL, local);
        return this;
    }

    public StreamingCommand withClearRequiredFields(boolean clearRequiredFields) {
        addConfig(ConfigurationSettingType.CLEAR_REQUIRED_FIELDS, clearRequiredFields);
        return this;
    }

    public StreamingCommand withOverridesTimeOrder(boolean overridesTimeOrder) {
        addConfig(ConfigurationSettingType.OVERRIDES_TIMEORDER, overridesTimeOrder);
        return this;
    }

    /**
     * Only the V2 branch reads this setting; under V1 the command is marked streaming regardless
     * of it.
     */
    public StreamingCommand withDistributed(boolean distributed) {
        addConfig(ConfigurationSettingType.DISTRIBUTED, distributed);
        return this;
    }

    public StreamingCommand accept(Option... options) {
        addOptions(options);
        return this;
    }

    public StreamingCommand withInput(InputStream input) {
        setInput(input);
        return this;
    }

    public StreamingCommand withOutput(OutputStream output) {
        setOutput(output);
        return this;
    }
}
