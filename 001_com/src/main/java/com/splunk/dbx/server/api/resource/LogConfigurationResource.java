/*
 * Changes logback logger levels at runtime from a JSON list of logger and level pairs and echoes
 * the list back. The no-argument constructor takes the logger context from SLF4J, while the other
 * constructor accepts a LoggerContext directly.
 */
package com.splunk.dbx.server.api.resource;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.splunk.dbx.server.api.model.LogLevel;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/loglevel")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(type = SecuritySchemeType.APIKEY, paramName = "Authorization", bearerFormat = "Splunk")
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
public class LogConfigurationResource {

    public static final Logger logger = LoggerFactory.getLogger(LogConfigurationResource.class);

    private final LoggerContext loggerContext;

    public LogConfigurationResource() {
        // Casts the SLF4J logger factory to logback's LoggerContext, which throws
        // ClassCastException if SLF4J is bound to a different backend.
        this((LoggerContext) LoggerFactory.getILoggerFactory());
    }

    public LogConfigurationResource(LoggerContext loggerContext) {
        this.loggerContext = loggerContext;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "update log level at runtime")
    public List<LogLevel> updateLogLevel(@io.swagger.v3.oas.annotations.Parameter(description = "logger level", required = true) @Valid List<LogLevel> logLevels) {
        // Entries apply in list order, so a logger named twice ends with the later level. An empty
        // list changes nothing and returns empty.
        for (LogLevel logLevel : logLevels) {
            logger.debug("action=update_log_level logger={} level={}", logLevel.getLogger(), logLevel.getLevel());
            // LoggerContext.getLogger creates the named logger if it does not exist yet.
            // Level.toLevel falls back to DEBUG for a string it cannot parse.
            loggerContext.getLogger(logLevel.getLogger()).setLevel(Level.toLevel(logLevel.getLevel().toString()));
        }
        // Returns the request list as received, not the levels read back from the loggers.
        return logLevels;
    }
}
