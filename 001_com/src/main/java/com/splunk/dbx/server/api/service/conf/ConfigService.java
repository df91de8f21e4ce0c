/*
 * Defines the generic create, read, update and delete contract shared by the configuration
 * services. It also provides a default health check built entirely on the implementer's
 * getConfErrors.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.server.api.model.HealthStatus;

import java.util.List;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public interface ConfigService<T> {

    List<T> list();

    T get(String name) throws NotFoundException;

    T create(T entity) throws UnresolvedDependencyException;

    void delete(String name) throws NotFoundException, EntityLockedException;

    T update(String name, T entity) throws NotFoundException, EntityLockedException;

    /**
     * Health comes only from getConfErrors. An empty list gives OK with no details; any errors
     * give ERROR, with the list passed to addDetail.
     */
    default HealthStatus getConfHealth() {
        HealthStatus healthStatus = new HealthStatus();
        List<Exception> errors = getConfErrors();
        if (errors.isEmpty()) {
            healthStatus.status(HealthStatus.Status.OK);
        } else {
            healthStatus.status(HealthStatus.Status.ERROR);
            healthStatus.addDetail(errors);
        }
        return healthStatus;
    }

    /**
     * Implementers return the failures found while loading configuration; an empty list means
     * healthy.
     */
    List<Exception> getConfErrors();
}
