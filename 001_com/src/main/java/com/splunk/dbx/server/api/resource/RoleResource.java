/*
 * Serves GET /roles, returning the role list straight from the field-injected UserService with no
 * filtering or mapping here.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.server.api.model.Role;
import com.splunk.dbx.server.api.service.base.UserService;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/roles")
@Produces(MediaType.APPLICATION_JSON)
public class RoleResource {

    @Inject
    private UserService userService;

    @GET
    public List<Role> list() {
        return userService.getRoles();
    }
}
