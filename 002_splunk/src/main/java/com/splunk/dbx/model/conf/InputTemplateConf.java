/*
 * Jackson-mapped model of a database input template whose JSON keys are snake_case names bound
 * through @JsonProperty. Lombok generates the accessors, and equality is built from the fields
 * declared in this class. The nested InputType enum fixes the allowed input_type strings; that
 * field is read through InputTypeDeserializer and written by the enum constants' @JsonProperty
 * names.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.converter.InputTypeDeserializer;

import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@ApiPath(baseUrl = "configs/conf-db_input_templates", entityId = "{0}")
public class InputTemplateConf extends DotConfBase {
    private String description;
    @JsonProperty("mode")
    private InputConf.InputMode inputMode;
    private String query;
    @JsonProperty("rising_column_name")
    private String risingColumnName;
    @JsonProperty("rising_column_index")
    private Integer risingColumnIndex;
    @JsonProperty("input_timestamp_column_index")
    private Integer timestampColumnIndex;
    @JsonProperty("input_timestamp_format")
    private String timestampFormat;
    @JsonProperty("index_time_mode")
    private InputConf.IndexTimeMode indexTimeMode;
    private String interval;
    @JsonProperty("sourcetype")
    private String sourceType;
    @JsonProperty("input_type")
    @JsonDeserialize(using = InputTypeDeserializer.class)
    private InputType inputType;
    @JsonProperty("connection_type")
    private String connectionType;

    public enum InputType {
        @JsonProperty("metric") METRIC("metric"),
        @JsonProperty("event") EVENT("event");

        @Getter
        private final String value;

        InputType(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, with null for no match: "event" gives EVENT, while
         * "Event", an unknown string or null all give null.
         */
        public static InputType fromValue(String givenName) {
            return Stream.of(InputType.values())
                    .filter(type -> type.value.equals(givenName))
                    .findFirst().orElse(null);
        }
    }
}
