/*
 * Carries three settings deserialized by Jackson, with unknown JSON fields ignored. The
 * constructor supplies each fallback itself. A missing or zero length arrives as 0 and becomes
 * 10485760, while a null, empty or whitespace-only string becomes "unknown" or "Splunk_JDBC_". The
 * fields are final and only getters are exposed, so values cannot change after construction.
 */
package com.splunk.dbx.connector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DbxProperties {

    private final int maxColumnValueLength;
    private final String outboundPortOpeningInstructionUrl;
    private final String addonWithDriverPrefix;

    @JsonCreator
    public DbxProperties(@JsonProperty(value = "maxColumnValueLength", defaultValue = "10485760") int maxColumnValueLength,
                         @JsonProperty(value = "outboundPortOpeningInstructionUrl", defaultValue = "unknown") String outboundPortOpeningInstructionUrl,
                         @JsonProperty(value = "addonWithDriverPrefix", defaultValue = "Splunk_JDBC_") String addonWithDriverPrefix) {

        // Only exactly 0 is replaced; a negative value is kept as given.
        this.maxColumnValueLength = maxColumnValueLength == 0 ? 10485760 : maxColumnValueLength; // default 10MB
        this.outboundPortOpeningInstructionUrl = StringUtils.isBlank(outboundPortOpeningInstructionUrl) ? "unknown" : outboundPortOpeningInstructionUrl;
        this.addonWithDriverPrefix = StringUtils.isBlank(addonWithDriverPrefix) ? "Splunk_JDBC_" : addonWithDriverPrefix;
    }

    public int getMaxColumnValueLength() {
        return maxColumnValueLength;
    }

    public String getOutboundPortOpeningInstructionUrl() {
        return outboundPortOpeningInstructionUrl;
    }

    public String getAddonWithDriverPrefix() {
        return addonWithDriverPrefix;
    }
}
