/*
 * Serves database lookups under /lookups with list, get, create, update and delete endpoints, each
 * delegating to the field-injected LookupService. Get and delete replace tabs, carriage returns
 * and line feeds in the path name with underscores before the call, while update passes the name
 * unchanged. Creation validates against both the Default and CreateChecks groups. It can fail with
 * StanzaNameConflictException as well as UnresolvedDependencyException.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.server.api.model.DbxLookup;
import com.splunk.dbx.server.api.service.conf.LookupService;
import com.splunk.dbx.server.exception.StanzaNameConflictException;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.Validated;
import io.swagger.v3.oas.annotations.Operation;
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
import javax.ws.rs.core.MediaType;

@Path("/lookups")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(type = SecuritySchemeType.APIKEY, paramName = "Authorization", bearerFormat = "Splunk")
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
public class LookupResource {

    @Inject
    private LookupService lookupService;

    @GET
    @Operation(description = "Get database lookup list")
    public List<DbxLookup> getLookupList() {
        // Returns the service's list as is, with no filtering here.
        return lookupService.list();
    }

    @GET
    @Path("/{name}")
    @Operation(description = "Get a database lookup by name")
    public DbxLookup getLookupByName(@PathParam("name") String name) throws NotFoundException {
        // A path name "crm\tlookup" reaches the service as "crm_lookup", and a missing lookup
        // surfaces as NotFoundException.
        return lookupService.get(name.replaceAll("[\n\r\t]", "_"));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Create a database lookup")
    public DbxLookup createLookup(@io.swagger.v3.oas.annotations.Parameter(description = "Lookup body", required = true) @Valid @Validated({Default.class, CreateChecks.class}) DbxLookup lookup) throws UnresolvedDependencyException, StanzaNameConflictException {
        // The body must satisfy both the Default group and CreateChecks. Stanza name conflict and
        // unresolved dependency exceptions from the service propagate to the caller.
        return lookupService.create(lookup);
    }

    @DELETE
    @Path("/{name}")
    @Operation(description = "Delete a database lookup")
    @ApiResponse(responseCode = "204")
    public void deleteLookupByName(@PathParam("name") String name) throws NotFoundException, EntityLockedException {
        // Uses the same replacement as getLookupByName, so both endpoints resolve a given path
        // name to the same lookup. Success returns no body, documented as 204.
        lookupService.delete(name.replaceAll("[\n\r\t]", "_"));
    }

    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Modify a database lookup")
    public DbxLookup updateLookup(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the lookup to update", required = true) @PathParam("name") String name, @io.swagger.v3.oas.annotations.Parameter(description = "Lookup body", required = true) @Valid DbxLookup lookup) throws NotFoundException, EntityLockedException {
        // The name is forwarded as received and the body is checked with the default group only,
        // so creation-only constraints do not apply to updates.
        return lookupService.update(name, lookup);
    }
}
