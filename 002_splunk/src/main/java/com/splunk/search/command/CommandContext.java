/*
 * Holds what a command sees during a run: the metadata from getinfo, the protocol version, and the
 * command options parsed against the search arguments.
 */
package com.splunk.search.command;

import com.splunk.search.support.Metadata;
import com.splunk.search.support.SearchInfo;

import java.io.Serializable;
import java.util.List;

public class CommandContext implements Serializable {

    private final Metadata metadata;
    private final ProtocolVersion version;
    private final Options options;
    private final Options rawOptions;

    /**
     * Fails fast with IllegalArgumentException when version, metadata or its search info is null.
     * options are parsed from the args under the given version, while rawOptions come from the raw
     * args and are always parsed as V2.
     */
    CommandContext(final List<Option> options, final Metadata metadata, final ProtocolVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("Version must not be null");
        }
        if (metadata == null) {
            throw new IllegalArgumentException("Metadata must not be null");
        }
        SearchInfo info = metadata.getSearchInfo();
        if (info == null) {
            throw new IllegalArgumentException("Search info must not be null");
        }
        this.version = version;
        this.metadata = metadata;
        this.options = OptionParser.parse(options, info.getArgs(), version);
        this.rawOptions = OptionParser.parse(options, info.getRawArgs(), ProtocolVersion.V2);
    }

    public Options getOptions() {
        return options;
    }

    public Options getRawOptions() {
        return rawOptions;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public ProtocolVersion getVersion() {
        return version;
    }
}
