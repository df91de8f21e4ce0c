/*
 * Binds one alert_actions conf entry from JSON. Named properties such as is_custom, icon_path and
 * payload_format go to their setters. Every unmatched property goes through set, which stores it
 * as a string in others. Properties that start with alert.execute.cmd.arg. are also stored in the
 * TreeMap arguments, keyed by full name. On serialization, getOthers writes all collected pairs
 * back as top-level properties, including those argument keys.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@ApiPath(baseUrl = "configs/conf-alert_actions", entityId = "{0}")
public class AlertActionConf extends DotConfBase {

    private String label;

    private boolean custom;

    private String description;

    private String iconPath;

    private String payloadFormat;

    /**
     * TreeMap keeps entries in string order of their full key, so alert.execute.cmd.arg.10 sorts
     * before alert.execute.cmd.arg.2.
     */
    private final Map<String, String> arguments = new TreeMap<>();

    private final Map<String, String> others = new HashMap<>();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isCustom() {
        return custom;
    }

    @JsonProperty("is_custom")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconPath() {
        return iconPath;
    }

    @JsonProperty("icon_path")
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    @JsonProperty("payload_format")
    public void setPayloadFormat(String payloadFormat) {
        this.payloadFormat = payloadFormat;
    }

    /**
     * Returns a fresh list of argument values in key order; changing the list does not touch the
     * map.
     */
    @JsonIgnore
    public List<String> getArguments() {
        return new ArrayList<>(this.arguments.values());
    }

    @JsonAnyGetter
    public Map<String, String> getOthers() {
        return others;
    }

    /**
     * String.valueOf turns a JSON null into the text "null" and a number such as 5 into "5". A key
     * seen again replaces the earlier value in both maps.
     */
    @JsonAnySetter
    public void set(String property, Object value) {
        if (property.startsWith("alert.execute.cmd.arg.")) {
            this.arguments.put(property, String.valueOf(value));
        }
        this.others.put(property, String.valueOf(value));
    }

    @Override
    public String toString() {
        return "AlertActionConf{" + "label='" + label + '\'' + ", custom=" + custom
                + ", description='" + description + '\'' + ", iconPath='" + iconPath + '\''
                + ", payloadFormat='" + payloadFormat + '\'' + ", others=" + others + '}';
    }
}
