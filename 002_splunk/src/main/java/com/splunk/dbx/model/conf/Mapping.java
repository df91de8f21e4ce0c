package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * One output mapping: a search field (input) written to a table column (output) of a SQL type.
 * A null type means not yet known.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mapping {

    private String input;
    private String output;
    private Integer type;

    /**
     * Runtime flag of the output writer: the column is set as a string. Kept out of JSON.
     */
    private boolean setStringNeeded;

    public Mapping() {
    }

    public Mapping(String input, String output) {
        this(input, output, null);
    }

    public Mapping(String input, String output, Integer type) {
        this.input = input;
        this.output = output;
        this.type = type;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @JsonIgnore
    public boolean isSetStringNeeded() {
        return setStringNeeded;
    }

    @JsonIgnore
    public void setSetStringNeeded(boolean setStringNeeded) {
        this.setStringNeeded = setStringNeeded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Mapping that = (Mapping) o;
        return Objects.equals(input, that.input) && Objects.equals(output, that.output)
                && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(input, output, type);
    }
}
