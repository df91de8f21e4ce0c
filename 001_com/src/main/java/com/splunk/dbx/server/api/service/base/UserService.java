/*
 * Declares the request-scoped contract for fetching the list of roles.
 */
package com.splunk.dbx.server.api.service.base;

import com.splunk.dbx.server.api.model.Role;

import java.util.List;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public interface UserService {
    List<Role> getRoles();
}
