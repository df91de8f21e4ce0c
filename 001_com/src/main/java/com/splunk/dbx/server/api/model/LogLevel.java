/*
 * A request body that names a logger and a level. Both are required, and the level must be one of
 * the seven enum names.
 */
package com.splunk.dbx.server.api.model;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LogLevel {

    @NotBlank
    private String logger;

    @NotNull
    private Level level;

    public enum Level {
        ALL, TRACE, DEBUG, INFO, WARN, ERROR, OFF
    }
}
