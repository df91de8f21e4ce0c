/*
 * Contract for listing registered drivers and rescanning driver jars to refresh that registry.
 */
package com.splunk.dbx.service.driver;

import java.util.Set;

public interface DriverService {

    Set<DelegatingDriver> listAllDrivers();

    void rescan();
}
