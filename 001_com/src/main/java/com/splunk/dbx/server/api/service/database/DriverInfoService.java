/*
 * Contract for listing installed database drivers, reloading that list, reporting driver health
 * and checking whether a named driver is installed, the last raising NotFoundException.
 */
package com.splunk.dbx.server.api.service.database;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.server.api.model.DriverInfo;
import com.splunk.dbx.server.api.model.HealthStatus;

import java.util.List;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public interface DriverInfoService {
    List<DriverInfo> getDriverInfo();

    List<DriverInfo> reload();

    HealthStatus getDriverHealth();

    boolean isDriverInstalled(String driverName) throws NotFoundException;
}
