/*
 * JSON API under /health_check with one GET per area: driver installation, the Kerberos
 * environment, and the configuration of inputs, outputs, lookups, connections and identities. Each
 * handler returns the HealthStatus from a single call to the matching service and adds no logic of
 * its own. What counts as healthy is therefore decided entirely in those services.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.server.api.model.HealthStatus;
import com.splunk.dbx.server.api.service.conf.ConnectionService;
import com.splunk.dbx.server.api.service.conf.IdentityService;
import com.splunk.dbx.server.api.service.conf.InputService;
import com.splunk.dbx.server.api.service.conf.LookupService;
import com.splunk.dbx.server.api.service.conf.OutputService;
import com.splunk.dbx.server.api.service.database.DriverInfoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Health check API.
 */
@Path("/health_check")
@Produces({MediaType.APPLICATION_JSON})
@SecurityScheme(
    type = SecuritySchemeType.APIKEY,
    paramName = "Authorization",
    bearerFormat = "Splunk"
)
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
public class HealthCheckResource {

    // Services are injected into fields rather than through a constructor. The fields are
    // non-final and are only set when the injector creates the resource, so an instance built with
    // new holds nulls and fails on its first request.
    @Inject
    private DriverInfoService driverInfoService;

    @Inject
    private ConnectionService connectionService;

    @Inject
    private IdentityService identityService;

    @Inject
    private LookupService lookupService;

    @Inject
    private InputService inputService;

    @Inject
    private OutputService outputService;

    @GET
    @Path("/driver")
    @Operation(description = "Check if all drivers required by all declared connections are properly installed")
    public HealthStatus getDriversHealth() {
        return driverInfoService.getDriverHealth();
    }

    @GET
    @Path("/kerberos")
    @Operation(description = "Check Kerberos environment configuration")
    public HealthStatus getKerberosHealth() {
        // Kerberos health comes from ConnectionService rather than a dedicated service, so that
        // service answers both this check and the connection configuration check.
        return connectionService.getKerberosConnectionHealth();
    }

    @GET
    @Path("/inputs")
    @Operation(description = "Check that input configuration files are valid i.e. can be read and parsed, no missing dependency between configuration")
    public HealthStatus getInputsConfHealth() {
        // The inputs, outputs, lookups, connections and identities checks share the same
        // getConfHealth call shape, each on its own service.
        return inputService.getConfHealth();
    }

    @GET
    @Path("/outputs")
    @Operation(description = "Check that output configuration files are valid i.e. can be read and parsed, no missing dependency between configuration")
    public HealthStatus getOutputsConfHealth() {
        return outputService.getConfHealth();
    }

    @GET
    @Path("/lookups")
    @Operation(description = "Check that lookup configuration files are valid i.e. can be read and parsed, no missing dependency between configuration")
    public HealthStatus getLookupsConfHealth() {
        return lookupService.getConfHealth();
    }

    @GET
    @Path("/connections")
    @Operation(description = "Check that output configuration files are valid i.e. can be read and parsed, no missing dependency between configuration")
    public HealthStatus getConnectionsConfHealth() {
        return connectionService.getConfHealth();
    }

    @GET
    @Path("/identities")
    @Operation(description = "Check that output configuration files are valid i.e. can be read and parsed, no missing dependency between configuration")
    public HealthStatus getIdentitiesConfHealth() {
        return identityService.getConfHealth();
    }

}
