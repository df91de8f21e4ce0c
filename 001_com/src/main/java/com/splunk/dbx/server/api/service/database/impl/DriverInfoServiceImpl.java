/*
 * Reports on installed JDBC drivers for each configured connection type and checks whether saved
 * connections can get a compatible driver. getDriverInfo matches each connection type's driver
 * class name against the drivers that driverService lists, through getDriversMappedByClass. It
 * then sets version, source and validity from the matching driver. reload rescans before
 * rebuilding that list. getDriverHealth resolves each connection's JDBC URL through DriverManager
 * instead. Both paths judge a driver with isDriverVersionCompatible against the type's
 * supported-version list.
 */
package com.splunk.dbx.server.api.service.database.impl;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.ConnectionTypeConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.model.DriverInfo;
import com.splunk.dbx.server.api.model.HealthStatus;
import com.splunk.dbx.server.api.service.database.DriverInfoService;
import com.splunk.dbx.server.exception.DriverNotFoundException;
import com.splunk.dbx.server.exception.InvalidDriverVersionException;
import com.splunk.dbx.service.driver.DelegatingDriver;
import com.splunk.dbx.service.driver.DriverService;
import com.splunk.dbx.utils.Try;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverInfoServiceImpl implements DriverInfoService {

    private static final Logger logger = LoggerFactory.getLogger(DriverInfoServiceImpl.class);

    private final ConfigurationRepository<ConnectionTypeConf> connectionTypeRepository;
    private final ConfigurationRepository<ConnectionConf> connectionRepository;
    private final DriverService driverService;

    @Inject
    public DriverInfoServiceImpl(
            @RequestScoped ConfigurationRepository<ConnectionTypeConf> connectionTypeRepository,
            @RequestScoped ConfigurationRepository<ConnectionConf> connectionRepository,
            DriverService driverService) {
        this.connectionTypeRepository = connectionTypeRepository;
        this.connectionRepository = connectionRepository;
        this.driverService = driverService;
    }

    @Override
    public List<DriverInfo> getDriverInfo() {

        // Shares the class-name map with all connection types in this call, so the driver set is
        // listed once rather than per type.
        List<ConnectionTypeConf> connectionTypesConf = Try.split(connectionTypeRepository.all()).getRight();
        Map<String, Driver> driversMappedByClass = getDriversMappedByClass();

        return connectionTypesConf.stream()
                .map( dotConf -> {
                    final DriverInfo driverInfo = new DriverInfo();
                    driverInfo.setName(dotConf.getTitle());
                    driverInfo.setDisplayName(dotConf.getDisplayName());

                    // Looks up by the type's configured driver class, which works because the map
                    // keys delegating drivers by their wrapped class. Types with no match leave
                    // version, source and validity unset.
                    if (driversMappedByClass.containsKey(dotConf.getJdbcDriverClass())) {
                        final Driver driver = driversMappedByClass.get(dotConf.getJdbcDriverClass());
                        // Version is rendered as major.minor, e.g. a driver reporting 42 and 7
                        // gives "42.7".
                        driverInfo.setVersion(String.format("%s.%s", driver.getMajorVersion(), driver.getMinorVersion()));
                        driverInfo.setInstalled(true);
                        // A delegating driver is checked through its unwrapped driver, while its
                        // own reported version is still what is displayed.
                        if (driver instanceof DelegatingDriver) {
                            driverInfo.setSource(((DelegatingDriver) driver).getSource());
                            driverInfo.setValid(isDriverVersionCompatible(dotConf, ((DelegatingDriver) driver).unwrap()));
                        } else {
                            driverInfo.setValid(isDriverVersionCompatible(dotConf, driver));
                        }
                    } else {
                        driverInfo.setInstalled(false);
                    }

                    return driverInfo;
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<DriverInfo> reload() {
        logger.debug("action=reload_drivers");
        // The rescan has to run before getDriverInfo so the returned list reflects drivers added
        // or removed since the last scan.
        driverService.rescan();
        return getDriverInfo();
    }

    @Override
    public HealthStatus getDriverHealth() {
        logger.debug("action=check_driver_health");
        final HealthStatus healthStatus = new HealthStatus();
        // Status starts as OK and is only ever moved to ERROR below, so one failing connection
        // marks the whole result as failed while the loop keeps collecting details for the rest.
        healthStatus.status(HealthStatus.Status.OK);

        final List<ConnectionConf> connectionConfs = Try.split(connectionRepository.all(ResolutionOptions.ALL)).getRight();
        final List<ConnectionTypeConf> connectionTypeConfs = Try.split(connectionTypeRepository.all()).getRight();

        for (final ConnectionConf connectionConf: connectionConfs) {
            try {
                // Connections with a customized URL use it verbatim; otherwise the URL is built
                // from the connection's template.
                final String jdbcUrl = connectionConf.isCustomizedUrl() ?
                        connectionConf.getJdbcUrl() :
                        connectionConf.buildJdbcUrlFromTemplate();

                // DriverManager picks whichever registered driver accepts this URL and throws
                // SQLException when none does, which is handled below.
                final Driver driver = DriverManager.getDriver(jdbcUrl);

                // Links the connection to its type by name; if several types share a name, the
                // first in repository order is used.
                final Optional<ConnectionTypeConf> dotConfOptional = connectionTypeConfs.stream()
                        .filter(connectionTypeConf -> connectionTypeConf.getName().equals(connectionConf.getConnectionType()))
                        .findFirst();

                if (dotConfOptional.isPresent()) {
                    if (!isDriverVersionCompatible(dotConfOptional.get(), driver) ) {
                        logger.warn("action=driver_version_invalid connection={}, connection_type={}", connectionConf.getName(), connectionConf.getConnectionType());
                        healthStatus.status(HealthStatus.Status.ERROR);
                        healthStatus.addDetail(new InvalidDriverVersionException(connectionConf.getName(), connectionConf.getConnectionType()));
                    }
                } else {
                    // An unknown type is only logged and leaves the status untouched, since no
                    // supported-version list exists to check against.
                    logger.warn("action=unknown_connection_type connection_type={}", connectionConf.getConnectionType());
                }
            } catch (SQLException e) {
                logger.warn("action=failed_to_find_suitable_driver connection={}, connection_type={}", connectionConf.getName(), connectionConf.getConnectionType(), e);
                healthStatus.status(HealthStatus.Status.ERROR);
                healthStatus.addDetail(new DriverNotFoundException(connectionConf.getName(), connectionConf.getConnectionType()));
            } catch (Exception e) {
                // Catches anything else from this connection, for example a NumberFormatException
                // from a malformed supported-version entry, so one bad connection does not stop
                // the others from being checked.
                logger.warn("action=failed_to_validate_driver_health connection={}, connection_type={}", connectionConf.getName(), connectionConf.getConnectionType(), e);
                healthStatus.status(HealthStatus.Status.ERROR);
                healthStatus.addDetail(e.getLocalizedMessage());
            }
        }

        return healthStatus;
    }

    @Override
    public boolean isDriverInstalled(String connectionType) throws NotFoundException {
        // Throws NotFoundException for an unknown type; only presence of the driver class is
        // tested, not its version.
        final ConnectionTypeConf connectionTypeConf = getConnectionType(connectionType);
        final Map<String, Driver> driversMappedByClass = getDriversMappedByClass();
        return driversMappedByClass.containsKey(connectionTypeConf.getJdbcDriverClass());
    }

    /**
     * Accepts the driver when any comma-separated entry has the same major version and a minor
     * version no higher than the driver's. For "4.2, 5", a 4.3 driver passes on "4.2" (4 == 4, 2
     * <= 3), and a 5.0 driver passes on " 5".
     */
    private boolean isDriverVersionCompatible(ConnectionTypeConf dotConf, Driver driver) {

        logger.debug("action=validate_driver_version dotConf='{}' driver={} driverVersion={}.{}",
                dotConf.getDisplayName(), driver.getClass().getCanonicalName(),
                driver.getMajorVersion(), driver.getMinorVersion()
        );

        // A type without a supported-version list accepts every driver.
        if (dotConf.getSupportedVersions() == null) {
            logger.debug("action=validate_driver_version_without_supportedVersions valid=true");
            return true;
        }

        String[] supportedVersions = dotConf.getSupportedVersions().split(",");

        for (String supportedVersion: supportedVersions) {
            String[] versions = supportedVersion.split("\\.");

            // A bare major such as "5" is padded to "5.0", so it accepts any minor of that major.
            if (versions.length < 2) {
                versions = new String[]{versions[0], "0"};
            }

            // Parts are trimmed so spaces after commas are allowed; a non-numeric part throws
            // NumberFormatException out of this method.
            if (Integer.parseInt(versions[0].trim()) == driver.getMajorVersion() && Integer.parseInt(versions[1].trim()) <= driver.getMinorVersion()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys each listed driver by its concrete class name, using the wrapped driver's class for
     * delegating drivers, so keys line up with the driver class names in connection-type configs.
     * If two drivers resolve to the same name, the one iterated last replaces the other.
     */
    private Map<String, Driver> getDriversMappedByClass() {
        final Set<? extends Driver> drivers = driverService.listAllDrivers();
        final Map<String, Driver> driversMappedByClass = new HashMap<>();

        for (final Driver driver: drivers) {
            String driverTypeName = driver.getClass().getTypeName();
            if (driver instanceof DelegatingDriver) {
                driverTypeName = ((DelegatingDriver) driver).unwrap().getClass().getTypeName();
            }
            driversMappedByClass.put(driverTypeName, driver);
        }

        return driversMappedByClass;
    }

    private ConnectionTypeConf getConnectionType(String connectionType) throws NotFoundException {
        return connectionTypeRepository.get(connectionType).orElseThrow(() -> new NotFoundException(connectionType));
    }

}
