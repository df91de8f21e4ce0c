/*
 * JSON API under /identities for creating, reading, listing, updating and deleting identities.
 * Separate PUT sub-resources change only an identity's status or only its permissions. Each
 * handler unpacks the path name and body and makes one call to IdentityService. That service is
 * held in a final field set by the injected constructor, so the resource keeps no state of its
 * own.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.logging.TraceId;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.server.api.model.Identity;
import com.splunk.dbx.server.api.model.IdentityStatus;
import com.splunk.dbx.server.api.service.conf.IdentityService;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.Validated;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.List;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.groups.Default;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * Identity API.
 */
@Path("/identities")
@Produces({MediaType.APPLICATION_JSON})
@SecurityScheme(
    type = SecuritySchemeType.APIKEY,
    paramName = "Authorization",
    bearerFormat = "Splunk"
)
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
@TraceId
public class IdentityResource {

    private final IdentityService identityService;

    @Inject
    public IdentityResource(IdentityService identityService) {
        this.identityService = identityService;
    }

    @GET
    @Operation(description = "Get identity list")
    public List<Identity> getIdentityList(@Context SecurityContext securityContext) {
        return identityService.list();
    }

    // Fetches a single identity by path name. A miss is reported through the declared
    // NotFoundException.
    @GET
    @Path("/{name}")
    @Operation(description = "Get the identity by name")
    public Identity getIdentityByName(@Parameter(description = "Identity name", required = true) @PathParam("name") String name)
            throws NotFoundException {
        return identityService.get(name);
    }

    // The body is validated against the Default group and CreateChecks before the service call, so
    // constraints specific to creation are enforced here.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Create an identity")
    public Identity createIdentity(@Parameter(description = "Identity body", required = true)
                                   @Valid @Validated({Default.class, CreateChecks.class})
                                   Identity identity) throws UnresolvedDependencyException {
        return identityService.create(identity);
    }

    // Full update keyed by the path name. Unlike createIdentity, the body has no @Valid, so no
    // bean validation runs at this layer.
    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Update the identity")
    public Identity updateIdentity(@Parameter(description = "Name of the identity", required = true)
                                   @PathParam("name") String name,
                                   @Parameter(description = "Identity body", required = true)
                                   Identity identity) throws NotFoundException, EntityLockedException {
        return identityService.update(name, identity);
    }

    // Changes only the status of the named identity. The body is an IdentityStatus rather than a
    // full Identity, and the updated Identity is returned.
    @PUT
    @Path("/{name}/status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Update the identity status")
    public Identity updateIdentityStatus(@Parameter(description = "Name of the identity", required = true)
                                         @PathParam("name") String name,
                                         @Parameter(description = "Identity status", required = true)
                                         IdentityStatus status) throws NotFoundException, EntityLockedException {
        return identityService.updateStatus(name, status);
    }

    // Hands the given ACL to the service for the named identity and returns the updated Identity.
    // It declares the same not-found and locked exceptions as the full update.
    @PUT
    @Path("/{name}/permissions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Update the identity permissions")
    public Identity updateIdentityPermissions(@Parameter(description = "Name of the identity", required = true)
                                              @PathParam("name") String name,
                                              @Parameter(description = "Identity permissions", required = true)
                                              ACL acl) throws NotFoundException, EntityLockedException {
        return identityService.updatePermissions(name, acl);
    }

    // Returns nothing, so the response has no body. The 204 annotation records that in the API
    // description.
    @DELETE
    @Path("/{name}")
    @Operation(description = "Delete the identity by name")
    @ApiResponse(responseCode = "204")
    public void deleteIdentityByName(@Parameter(description = "Identity name", required = true)
                                     @PathParam("name") String name) throws NotFoundException, EntityLockedException {
        identityService.delete(name);
    }

}
