/*
 * Holds one column mapping: a required input name and an optional output alias. Jackson ignores
 * unknown properties. The keys "name" and "alias" act as fallbacks that only fill input or output
 * while they are null or empty. getOutputOptional treats an empty output as absent. equals and
 * hashCode use both fields.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LookupMapping {
    @NotNull
    @NotBlank
    private String input;
    private String output;

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        setInputImpl(input);
    }

    /**
     * Only fills an empty input, so an explicit "input" key wins in either order: read first, it
     * blocks this setter; read later, it overwrites.
     */
    public void setName(String name) {
        if (Strings.isNullOrEmpty(input)) {
            setInputImpl(name);
        }
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        setOutputImpl(output);
    }

    /**
     * Mirrors setName for the output: an explicit "output" key always wins over "alias".
     */
    public void setAlias(String alias) {
        if (Strings.isNullOrEmpty(output)) {
            setOutputImpl(alias);
        }
    }

    private void setInputImpl(String input) {
        this.input = input;
    }

    private void setOutputImpl(String output) {
        this.output = output;
    }

    @JsonIgnore
    public Optional<String> getOutputOptional() {
        // A null output and "" both give an empty Optional, which makes callers fall back to the
        // input name or throw.
        if (Strings.isNullOrEmpty(output)) {
            return Optional.empty();
        }

        return Optional.of(output);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LookupMapping that = (LookupMapping) o;
        return Objects.equals(input, that.input) &&
                Objects.equals(output, that.output);
    }

    @Override
    public int hashCode() {
        return Objects.hash(input, output);
    }

    @Override
    public String toString() {
        return "LookupMapping{input='" + input + "', output='"  + output + "'}";
    }
}
