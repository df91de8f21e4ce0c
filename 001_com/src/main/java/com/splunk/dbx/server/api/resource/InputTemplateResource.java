/*
 * Serves input templates under /templates/input with list, get, create, update and delete
 * endpoints. Each method forwards its path name or validated JSON body directly to the
 * field-injected InputTemplateService and returns the service's result. Not-found, locked and
 * unresolved-dependency exceptions from the service propagate to the JAX-RS layer.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.server.api.model.DbxInputTemplate;
import com.splunk.dbx.server.api.service.conf.InputTemplateService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.List;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/templates/input")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(type = SecuritySchemeType.APIKEY, paramName = "Authorization", bearerFormat = "Splunk")
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
public class InputTemplateResource {

    // Set by field injection after construction, so the endpoints rely on the container having
    // populated it before any request.
    @Inject
    private InputTemplateService inputTemplateService;

    @GET
    @Operation(description = "Get database input templates list")
    public List<DbxInputTemplate> getInputTemplateList() {
        // Returns the service's list as is, with no filtering or ordering applied here.
        return inputTemplateService.list();
    }

    @GET
    @Path("/{name}")
    @Operation(description = "Get a database input template")
    public DbxInputTemplate getInputTemplateByName(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input template", required = true) @PathParam("name") String name) throws NotFoundException {
        // The name is passed as received, with no character replacement, and a missing template
        // surfaces as NotFoundException.
        return inputTemplateService.get(name);
    }

    @DELETE
    @Path("/{name}")
    @Operation(description = "Delete a database input template")
    @ApiResponse(responseCode = "204")
    public void deleteInputTemplateByName(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input template", required = true) @PathParam("name") String name) throws NotFoundException, EntityLockedException {
        // No body is returned, which is documented as 204. A missing or locked template raises
        // NotFoundException or EntityLockedException.
        inputTemplateService.delete(name);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Create a database input template")
    public DbxInputTemplate createInputTemplate(@Valid DbxInputTemplate dbxInputTemplate) throws UnresolvedDependencyException {
        // Only the default validation group applies to the body here, whereas input and lookup
        // creation also apply CreateChecks.
        return inputTemplateService.create(dbxInputTemplate);
    }

    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Modify a database input template")
    public DbxInputTemplate updateInputTemplate(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input template to update", required = true) @PathParam("name") String name, @io.swagger.v3.oas.annotations.Parameter(description = "Input template body", required = true) @Valid DbxInputTemplate inputTemplate) throws NotFoundException, EntityLockedException {
        // The path name identifies the template to change and the body carries its new state, and
        // both reach the service unchanged.
        return inputTemplateService.update(name, inputTemplate);
    }
}
