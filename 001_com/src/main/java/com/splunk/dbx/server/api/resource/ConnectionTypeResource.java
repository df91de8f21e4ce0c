/*
 * Read-only JSON API under /connectiontypes that lists the supported connection types or fetches
 * one by name. Each request makes a single call to ConnectionTypeService, held in a final field
 * set by the injected constructor.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.server.api.model.ConnectionType;
import com.splunk.dbx.server.api.service.conf.ConnectionTypeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Connection type API.
 */
@Path("/connectiontypes")
@Produces({MediaType.APPLICATION_JSON})
@SecurityScheme(
        type = SecuritySchemeType.APIKEY,
        paramName = "Authorization",
        bearerFormat = "Splunk"
)
public class ConnectionTypeResource {

    private final ConnectionTypeService connectionTypeService;

    @Inject
    public ConnectionTypeResource(ConnectionTypeService connectionTypeService) {
        this.connectionTypeService = connectionTypeService;
    }

    // The collection root returns the service's full list, with no filtering or paging at this
    // layer.
    @GET
    @Operation(description = "Get supported connection types")
    public List<ConnectionType> getConnectionTypeList() {
        return connectionTypeService.list();
    }

    // The name comes from the path segment and is passed as is. A lookup miss is reported through
    // the NotFoundException that the service call declares.
    @GET
    @Path("/{name}")
    @Operation(description = "Get connection type by name")
    public ConnectionType getConnectionTypeByName(@Parameter(description = "Name of the connection type", required = true)
                                                  @PathParam("name") String name) throws NotFoundException {
        return connectionTypeService.get(name);
    }

}
