// Stand-in for the host's client SDK class com.splunk.modularinput.Scheme: the scheme a modular
// input prints for --scheme.
package com.splunk.modularinput;

import java.util.ArrayList;
import java.util.List;

public class Scheme {

    /**
     * Only XML exists here; the SDK also has SIMPLE.
     */
    public enum StreamingMode { XML }

    private final String title;
    private String description;
    private StreamingMode streamingMode = StreamingMode.XML;
    private boolean useExternalValidation;
    private final List<Argument> arguments = new ArrayList<>();

    public Scheme(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStreamingMode(StreamingMode streamingMode) {
        this.streamingMode = streamingMode;
    }

    public void setUseExternalValidation(boolean useExternalValidation) {
        this.useExternalValidation = useExternalValidation;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    String toXml() {
        StringBuilder xml = new StringBuilder("<scheme><title>").append(escape(title)).append("</title>")
                .append("<description>").append(escape(description)).append("</description>")
                .append("<use_external_validation>").append(useExternalValidation).append("</use_external_validation>")
                .append("<streaming_mode>").append(streamingMode.name().toLowerCase()).append("</streaming_mode>")
                .append("<endpoint><args>");
        arguments.forEach(argument -> xml.append(argument.toXml()));
        return xml.append("</args></endpoint></scheme>").toString();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
