package com.splunk.search.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base of the command kinds: holds the configuration settings, the declared options and the
 * streams, and picks the protocol driver when run.
 */
public abstract class AbstractSearchCommand implements SearchCommand {
    protected final ConfigurationSettings settings = new ConfigurationSettings();
    private final List<Option> options = new ArrayList<>();
    private transient InputStream input = System.in;
    private transient OutputStream output = System.out;

    protected void addConfig(ConfigurationSettingType setting, Object value) {
        settings.put(setting, value);
    }

    protected void addOptions(Option... options) {
        this.options.addAll(Arrays.asList(options));
    }

    protected void setInput(InputStream input) {
        this.input = input;
    }

    protected void setOutput(OutputStream output) {
        this.output = output;
    }

    @Override
    public List<Option> getOptions() {
        return options;
    }

    @Override
    public InputStream getInput() {
        return input;
    }

    @Override
    public OutputStream getOutput() {
        return output;
    }

    @Override
    public Map<String, Object> buildConfiguration(CommandContext context) {
        return settings.apply(context.getVersion());
    }

    /**
     * Without arguments the command speaks protocol version 2 (chunked) on its streams; otherwise
     * version 1, with args[0] the action (__GETINFO__ or __EXECUTE__) and the rest the command's
     * arguments.
     */
    @Override
    public void run(String... args) {
        CommandDriver driver = args == null || args.length == 0
                ? new ChunkedCommandDriver()
                : new DefaultCommandDriver(args);
        driver.execute(this);
    }
}
