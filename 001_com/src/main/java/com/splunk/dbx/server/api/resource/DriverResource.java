/*
 * JSON API under /drivers that reports JDBC driver information, reloads it, says whether a
 * connection type's driver is installed, and lists JDBC add-ons for a connection type. Driver
 * questions are delegated to DriverInfoService and add-on lookups to JdbcAddonsService. Both are
 * set once by the injected constructor.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.server.api.model.DriverInfo;
import com.splunk.dbx.server.api.model.JdbcAddons;
import com.splunk.dbx.server.api.service.conf.JdbcAddonsService;
import com.splunk.dbx.server.api.service.database.DriverInfoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Driver API.
 */
@Path("/drivers")
@Produces({MediaType.APPLICATION_JSON})
@SecurityScheme(
    type = SecuritySchemeType.APIKEY,
    paramName = "Authorization",
    bearerFormat = "Splunk"
)
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
public class DriverResource {

    private final DriverInfoService driverInfoService;
    private final JdbcAddonsService jdbcAddonsService;

    @Inject
    public DriverResource(DriverInfoService driverInfoService, JdbcAddonsService jdbcAddonsService) {
        this.driverInfoService = driverInfoService;
        this.jdbcAddonsService = jdbcAddonsService;
    }

    @GET
    @Operation(description = "Get the drivers information")
    public List<DriverInfo> getDriverInfoList() {
        return driverInfoService.getDriverInfo();
    }

    // Uses POST because it asks the service to reload, and the refreshed driver list is returned
    // in the same response. hidden = true keeps the route out of the generated API description.
    @POST
    @Path("/reload")
    @Operation(description = "Reload drivers", hidden = true)
    public List<DriverInfo> reloadDrivers() {
        return driverInfoService.reload();
    }

    // Returns a bare JSON boolean. The connectionType query parameter is null when absent, and
    // that null is passed to the service unchanged. A NotFoundException may be raised for a type
    // the service cannot resolve.
    @GET
    @Path("/is-driver-installed")
    public boolean isDriverInstalled(@QueryParam("connectionType") String connectionType) throws NotFoundException {
        return driverInfoService.isDriverInstalled(connectionType);
    }

    // Takes the same optional connectionType query parameter, here used to select the add-ons
    // belonging to one connection type.
    @GET
    @Path("/jdbc-addons")
    public List<JdbcAddons> getJdbcAddons(@QueryParam("connectionType") String connectionType) {
        return jdbcAddonsService.getAllByConnectionType(connectionType);
    }

}
