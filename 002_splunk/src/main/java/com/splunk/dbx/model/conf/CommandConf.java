/*
 * Binds one commands conf entry. chunked goes through NumericBooleanDeserializer and filename
 * binds by name. Every other property reaches set and is kept as a string in others. Properties
 * prefixed command.arg. are also kept in a key-sorted TreeMap of arguments. On serialization,
 * getOthers writes the collected pairs back as top-level properties.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@ApiPath(baseUrl = "configs/conf-commands", entityId = "{0}")
public class CommandConf extends DotConfBase {

    private String filename;

    private boolean chunked;

    private final Map<String, String> arguments = new TreeMap<>();

    private final Map<String, String> others = new HashMap<>();

    public boolean isChunked() {
        return chunked;
    }

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Copies argument values in string order of their keys, so command.arg.10 comes before
     * command.arg.2.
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
     * Every unknown property lands in others, and argument ones land in arguments as well. A null
     * value is stored as the text "null", and a repeated key overwrites the earlier value.
     */
    @JsonAnySetter
    public void set(String property, Object value) {
        if (property.startsWith("command.arg.")) {
            this.arguments.put(property, String.valueOf(value));
        }
        this.others.put(property, String.valueOf(value));
    }

    @Override
    public String toString() {
        return "CommandConf{" + "filename='" + filename + '\'' + ", chunked=" + chunked + ", others="
                + others + '}';
    }
}
