/*
 * Turns a Processor into a reporting search command that can split its work into a map phase and a
 * reduce phase. The constructor fixes the reducer and registers the phase option, and map() may
 * add a mapper. Each buildConfiguration call first picks the command type from the mapper and the
 * phase option, then lets the base class assemble the map. process routes records with the same
 * phase test, so the type placed in the configuration and the processor that runs agree.
 */
package com.splunk.search.command;

import com.splunk.search.support.CommandType;
import com.splunk.search.support.Metadata;
import com.splunk.search.support.SearchInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportingCommand extends AbstractSearchCommand {

    private static final String PHASE = "phase";

    private static final String MAP = "map";

    /**
     * Left null unless map() is called; null means there is no map phase, so no streaming preop is
     * generated.
     */
    private Processor mapper;

    private final Processor reducer;

    public ReportingCommand(Processor delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Processor must not be null");
        }
        reducer = delegate;
        // Registers the phase option that isMapPhase reads and that the generated preop passes as
        // phase="map".
        addOptions(Option.create(PHASE));
    }

    public static ReportingCommand create(Processor processor) {
        return new ReportingCommand(processor);
    }

    public ReportingCommand withRequiredFields(Set<String> requiredFields) {
        addConfig(ConfigurationSettingType.REQUIRED_FIELDS, requiredFields);
        return this;
    }

    public ReportingCommand withRetainsEvents(boolean retainsEvents) {
        addConfig(ConfigurationSettingType.RETAINEVENTS, retainsEvents);
        return this;
    }

    public ReportingCommand withClearRequiredFields(boolean clearRequiredFields) {
        addConfig(ConfigurationSettingType.CLEAR_REQUIRED_FIELDS, clearRequiredFields);
        return this;
    }

    public ReportingCommand withRunInPreview(boolean runInPreview) {
        addConfig(ConfigurationSettingType.RUN_IN_PREVIEW, runInPreview);
        return this;
    }

    public ReportingCommand withRequiresPreop(boolean requiresPreop) {
        addConfig(ConfigurationSettingType.REQUIRES_PREOP, requiresPreop);
        return this;
    }

    public ReportingCommand withStreamingPreop(String streamingPreop) {
        addConfig(ConfigurationSettingType.STREAMING_PREOP, streamingPreop);
        return this;
    }

    public ReportingCommand accept(Option... options) {
        addOptions(options);
        return this;
    }

    public ReportingCommand withInput(InputStream input) {
        setInput(input);
        return this;
    }

    public ReportingCommand withOutput(OutputStream output) {
        setOutput(output);
        return this;
    }

    public ReportingCommand map(Processor mapper) {
        this.mapper = mapper;
        return this;
    }

    /**
     * Putting the constant first makes an absent phase value compare as false, so an invocation
     * without the option counts as the reduce phase.
     */
    private static boolean isMapPhase(CommandContext ctx) {
        Options options = ctx.getOptions();
        return MAP.equals(options.valueOf(PHASE));
    }

    private void setType(CommandType commandType) {
        addConfig(ConfigurationSettingType.TYPE, commandType.toString());
    }

    /**
     * Example: with a mapper, no phase option, command name mycmd and args [a=1], the type is
     * reporting and the preop becomes mycmd phase="map" a=1; when a run's phase option is map,
     * this method reports streaming instead and adds no preop.
     */
    private void prepareConfiguration(CommandContext ctx) {
        if (mapper == null) {
            setType(CommandType.REPORTING);
            return;
        }

        if (isMapPhase(ctx)) {
            setType(CommandType.STREAMING);
            return;
        }

        setType(CommandType.REPORTING);
        withStreamingPreop(buildMapCommand(ctx));
     }

    @Override
    public Map<String, Object> buildConfiguration(CommandContext context) {
        // Type and preop must be stored before super builds the map, or they would be missing from
        // it.
        prepareConfiguration(context);
        return super.buildConfiguration(context);
    }

    private static String buildMapCommand(CommandContext context) {
        Metadata metadata = context.getMetadata();
        SearchInfo searchInfo = metadata.getSearchInfo();

        List<String> cli = new ArrayList<String>();
        cli.add(searchInfo.getCommand());
        cli.add(String.format("%s=\"%s\"", PHASE, MAP));
        cli.addAll(searchInfo.getArgs());

        return Util.join(cli, " ");
    }

    @Override
    public void process(CommandContext ctx, SearchResults results, ResultWriter writer){
        if (isMapPhase(ctx)) {
            mapper.process(ctx, results, writer);
        } else {
            reducer.process(ctx, results, writer);
        }
    }

}
