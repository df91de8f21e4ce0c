/*
 * Reads all roles through the injected Splunk SDK Service and converts each SDK role into the API
 * Role model. The result is a new list built for each call.
 */
package com.splunk.dbx.server.api.service.base.impl;

import com.splunk.EntityCollection;
import com.splunk.Service;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.model.Role;
import com.splunk.dbx.server.api.service.base.UserService;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserServiceImpl implements UserService {
    @Inject
    @RequestScoped
    private Service service;

    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    public List<Role> getRoles() {
        logger.debug("action=get_roles");

        // The SDK returns roles as an entity collection; only its values are used, so an empty
        // collection yields an empty list.
        EntityCollection<com.splunk.Role> roleEntityCollection = this.service.getRoles();
        return roleEntityCollection.values().stream().map(Role::new).collect(Collectors.toList());
    }
}
