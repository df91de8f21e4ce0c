/*
 * Finds JDBC drivers in jar files and keeps the DriverManager registry holding one chosen copy of
 * each driver class. rescan is the entry point: it reads what is registered, then loads candidates
 * from the bundled driver folder (priority 1) and from add-on directories under the apps path
 * (priority 2), each jar in its own DriverClassLoader. It groups all candidates by wrapped class
 * name and keeps the top entry of each group under DRIVER_COMPARATOR. Registered losers are
 * deregistered before winners are registered, and loaders left without a registered driver are
 * closed.
 */
package com.splunk.dbx.service.driver;

import com.google.common.collect.Sets;
import com.splunk.dbx.connector.ServerConfig;
import com.splunk.dbx.utils.StaticFilePaths;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverServiceImpl implements DriverService {

    private static final Logger logger = LoggerFactory.getLogger(DriverServiceImpl.class);

    /**
     * Applied to the full paths that Files.walk produces, so it accepts any file name ending in
     * .jar at any depth.
     */
    public static final PathMatcher JAR_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**/*.jar");
    private static final String DBX_SOURCE = "DBX";
    /**
     * Fully qualified driver class names tried in every scanned jar; a jar yields one candidate
     * for each name it can load.
     */
    private final List<String> supportedDrivers;
    private final Path driverPath;
    /**
     * A higher priority wins in DRIVER_COMPARATOR, so a driver from an add-on directory (2) beats
     * a bundled one (1) whatever their versions.
     */
    public static final int INTERNAL_DRIVER_PRIORITY = 1;
    public static final int EXTERNAL_DRIVER_PRIORITY = 2;

    /**
     * Because of reversed(), sorting puts the highest priority first, then the highest major and
     * minor version, then the greatest path. Example: bundled 12.2 (priority 1) against add-on
     * 11.1 (priority 2) puts the add-on first; between bundled 12.1 and bundled 12.2, 12.2 comes
     * first.
     */
    private static final Comparator<DelegatingDriver> DRIVER_COMPARATOR = Comparator
            .comparing(DelegatingDriver::getPriority)
            .thenComparing(DelegatingDriver::getMajorVersion)
            .thenComparing(DelegatingDriver::getMinorVersion)
            .thenComparing(DelegatingDriver::getPath)
            .reversed();

    public DriverServiceImpl(Path driversFolder, List<String> supportedDrivers) {
        this.supportedDrivers = supportedDrivers;
        // Throws IllegalArgumentException when the folder is missing or is a plain file.
        if (!(Files.exists(driversFolder) && Files.isDirectory(driversFolder))) {
            throw new IllegalArgumentException(String.format("Invalid driver folder %s", driversFolder.toString()));
        }
        driverPath = driversFolder;
    }

    private Set<DelegatingDriver> loadInternalDrivers() {
        // Depth 2 covers jars in the folder itself and one subfolder level below it; deeper jars
        // are not tried as drivers.
        try (Stream<Path> stream = Files.walk(driverPath, 2)) {
            return stream
                    .filter(JAR_MATCHER::matches)
                    .map(r -> loadDriversFromJar(r, DriverServiceImpl.INTERNAL_DRIVER_PRIORITY, DBX_SOURCE))
                    .flatMap(Set::stream)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            // Any failure, including a RuntimeException from a -libs folder, drops every bundled
            // driver from this scan, not just the one jar.
            logger.error("action=load_drivers failed to load driver from folder {}", driverPath, e);
            return Collections.emptySet();
        }
    }

    private Set<DelegatingDriver> loadExternalDrivers() {
        Set<DelegatingDriver> result = new HashSet<>();
        List<File> driverWrappers = Collections.emptyList();

        try {
            // listFiles gives null when the apps path cannot be listed; requireNonNull turns that
            // into an exception, which is logged here and leaves no add-ons to scan.
            driverWrappers = Arrays.stream(Objects.requireNonNull(StaticFilePaths.getAppsPath().toFile().listFiles(driverAddonFilter())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Error parsing allowed TAs list", e);
        }

        driverWrappers.forEach(t -> {
            // Each matching add-on keeps its jars under lib/dbxdrivers, walked at any depth; the
            // add-on directory name becomes the driver source.
            Path taLibPath = Paths.get(t.getAbsolutePath(), "lib", "dbxdrivers");
            try (Stream<Path> stream = Files.walk(taLibPath)) {
                stream
                        .filter(JAR_MATCHER::matches)
                        .map(r -> loadDriversFromJar(r, DriverServiceImpl.EXTERNAL_DRIVER_PRIORITY, t.getName()))
                        .flatMap(Set::stream)
                        .forEach(result::add);
            } catch (Exception e) {
                // Failures are caught per add-on, so one broken add-on does not stop the others
                // from being scanned.
                logger.error("action=load_drivers failed to load driver from folder {}", taLibPath, e);
            }
        });

        return result;
    }

    /**
     * Accepts directories whose name starts with the configured driver add-on prefix.
     */
    public static FileFilter driverAddonFilter() {
        // The prefix is fetched from ServerConfig.INSTANCE on each accept call, not captured when
        // the filter is built.
        return t -> t.isDirectory() && t.getName().startsWith(ServerConfig.INSTANCE.addonWithDriverPrefix());
    }

    private URL pathToURL(Path path) {
        try {
            // Returns null instead of throwing, so callers have to handle a null URL.
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            logger.error("action=load_drivers failed to format path to URL, path {}", path, e);
            return null;
        }
    }

    private void closeLoader(ClassLoader loader) {
        try {
            // Only closeable loaders are closed; closing releases the jar files the loader opened,
            // and classes already defined by it stay usable.
            if (loader instanceof Closeable) {
                ((Closeable) loader).close();
            }
        } catch (IOException e) {
            logger.warn("action=load_drivers failed to close class loader", e);
        }
    }

    private Set<DelegatingDriver> loadDriversFromJar(Path path, int priority, String source) {
        // make sure any driver has access to the classes within java.sql package, so that
        // ClassLoader won't throw CNFE.
        ClassLoader parent = null;
        // getPlatformClassLoader is looked up by reflection; when it is absent, parent stays null
        // and the bootstrap loader acts as parent, which still supplies java.sql on runtimes
        // without a platform loader.
        try {
            Method platformClassLoaderFunc = ClassLoader.class.getDeclaredMethod("getPlatformClassLoader");
            try {
                parent = (ClassLoader) platformClassLoaderFunc.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error("failed to call getPlatformClassLoader", e);
            }
        } catch (NoSuchMethodException e) {
            // do nothing.
        }
        // A fresh loader per jar keeps jars isolated, so two versions of one driver class can
        // coexist as separate candidates.
        DriverClassLoader loader = new DriverClassLoader(pathToURL(path), parent);
        Set<DelegatingDriver> drivers = getDrivers(path, priority, source, loader);

        if (!drivers.isEmpty()) {
            // check if there is a folder with the corresponding names to be this jar file
            String libPathName = path.getFileName().toString().replaceAll("\\.jar", "-libs");
            Path libPath = Paths.get(path.getParent().toString(), libPathName);
            // A missing folder is normal; a plain file with that name only triggers a warning, and
            // the drivers are still returned.
            if (!Files.exists(libPath)) {
                // it is fine.
            } else if (Files.isDirectory(libPath)) {
                // load library path
                loadDrivers(loader, drivers, libPath);
            } else {
                logger.warn("action=load_drivers error=non_directory_lib_file_found path={}", path);
            }
        } else if (logger.isWarnEnabled()) {
            logger.warn("action=load_drivers Can not load any driver from files {}",
                    Stream.of(loader.getURLs())
                            .map(URL::getFile)
                            .collect(Collectors.joining(",", "[", "]"))
            );
        }
        // A loader that produced no driver is closed at once; loaders that did stay open until
        // rescan decides whether their drivers win.
        if (drivers.isEmpty()) {
            closeLoader(loader);
        }
        return drivers;
    }

    private void loadDrivers(DriverClassLoader loader, Set<DelegatingDriver> drivers, Path libPath) {
        // Every jar below libPath, at any depth, is appended to the driver's own loader so the
        // driver classes can resolve their dependencies; an IO failure is rethrown unchecked and
        // ends the scan of the whole folder or add-on it came from.
        try (Stream<Path> libStream = Files.walk(libPath)) {
            List<URL> urls = libStream
                    .filter(JAR_MATCHER::matches)
                    .map(this::pathToURL)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            loader.addUrls(urls);

            // The security provider is installed at most once per libs folder, and only when one
            // of this jar's drivers has the specific class name compared below.
            for (DelegatingDriver driver : drivers) {
                if (getDriverName(driver).equalsIgnoreCase("oracle.jdbc.OracleDriver")) {
                    loadOraclePKI(loader);
                    break;
                }
            }
        } catch (IOException e) {
            logger.error("action=load_drivers failed to load library from folder:{}", libPath.getFileName(), e);
            throw new RuntimeException(e);
        }
    }

    private Set<DelegatingDriver> getDrivers(Path path, int priority, String source, DriverClassLoader loader) {
        // Each supported name is tried in the same loader; each hit is wrapped with the jar path,
        // priority and source that the comparator and the logs use later.
        return supportedDrivers.stream()
                .map(driverName -> loadDriverWithName(loader, driverName))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(d -> new DelegatingDriver(d, path, priority, source))
                .collect(Collectors.toSet());
    }

    private Optional<Driver> loadDriverWithName(ClassLoader loader, String driverName) {
        try {
            // newInstance runs the class's static initialiser; a loaded class that is not a Driver
            // fails the cast and is logged like any other error.
            return Optional.of((Driver) loader.loadClass(driverName).newInstance());
        } catch (ClassNotFoundException e) {
            // the driver class is not in this jar.
        } catch (Exception e) {
            logger.warn("action=load_drivers failed to load driver {}", driverName, e);
        }
        return Optional.empty();
    }

    // registers the Oracle PKI security provider from the driver's libraries.
    private void loadOraclePKI(ClassLoader loader) {
        try {
            @SuppressWarnings("unchecked")
            Class<Provider> provider = (Class<Provider>) Class
                    .forName("oracle.security.pki.OraclePKIProvider", true, loader);
            // Position 3 is 1-based, so the provider comes after the first two in the lookup
            // order; if a provider with that name is already installed, insertProviderAt leaves
            // the order unchanged.
            Security.insertProviderAt(provider.newInstance(), 3);
            logger.info("load OraclePKIProvider succeed");
        } catch (Exception e) {
            logger.warn("failed to load additional lib OraclePKIProvider", e);
        }
    }

    /**
     * register driver with JDBC registry.
     * @param driver a driver to be registered.
     */
    private void registerDriver(DelegatingDriver driver) {
        try {
            DriverManager.registerDriver(driver);
            logger.info("action=register_driver driver={} succeeded", getDriverFullName(driver));
        } catch (SQLException ex) {
            logger.error("action=register_driver driver={} failed", getDriverFullName(driver), ex);
        }
    }

    private void unregisterDriver(Driver driver) {
        try {
            // After deregistering, success is logged only if the driver no longer appears in
            // listAllDrivers; drivers that are not DelegatingDriver instances are logged as raw
            // removals.
            DriverManager.deregisterDriver(driver);
            if (driver instanceof DelegatingDriver) {
                if (!listAllDrivers().contains((DelegatingDriver) driver)) {
                    logger.info("action=unregister_driver driver={} succeeded unregister driver", driver.getClass().getName());
                }
            } else {
                logger.warn("deregister raw jdbc driver {}", driver.getClass().getName());
            }
        } catch (SQLException e) {
            logger.warn("action=unregister_driver driver={}", driver.getClass().getName(), e);
        } catch (SecurityException e) {
            // A SecurityException, which DriverManager raises when a security manager denies
            // deregistration, is only logged at debug level.
            logger.debug("action=unregister_driver driver={}", driver.getClass().getName(), e);
        }
    }

    private String getDriverFullName(DelegatingDriver driver) {
        return String.format("%s %s.%s",
                getDriverName(driver),
                driver.getMajorVersion(),
                driver.getMinorVersion());
    }

    private String getDriverName(DelegatingDriver driver) {
        // The wrapped driver's class name, not the wrapper's, is the key that rescan groups by, so
        // copies from different jars land in one group.
        return driver.unwrap().getClass().getCanonicalName();
    }

    private static Enumeration<java.sql.Driver> getDrivers() {
        try {
            // A NoClassDefFoundError while DriverManager walks its registry yields an empty
            // enumeration, which rescan treats as nothing registered.
            return DriverManager.getDrivers();
        } catch (NoClassDefFoundError e) {
            logger.debug("failed to list registered drivers", e);
            return Collections.enumeration(new ArrayList<>());
        }
    }


    @Override
    public Set<DelegatingDriver> listAllDrivers() {
        // Only wrappers whose real driver came from a DriverClassLoader count; drivers registered
        // by other code, or wrapping classpath classes, are left out.
        return Collections.list(getDrivers())
                .stream()
                .filter(driver -> driver instanceof DelegatingDriver)
                .map(driver -> (DelegatingDriver) driver)
                // driver loaded from DriverClassLoader.
                .filter(driver -> driver.unwrap().getClass().getClassLoader() instanceof DriverClassLoader)
                .collect(Collectors.toSet());
    }

    @Override
    public void rescan() {

        long startTime = System.currentTimeMillis();

        // The snapshot is taken before loading, so each decision compares fresh candidates with
        // what was registered at the start.
        Set<DelegatingDriver> registeredDrivers = listAllDrivers();
        // Sets.union is a view holding the distinct members of both sets under their equals.
        Set<DelegatingDriver> loadedDrivers = Sets.union(loadInternalDrivers(), loadExternalDrivers());

        Set<Driver> toBeUnregistered = Sets.newHashSet();
        Set<DelegatingDriver> toBeRegistered = Sets.newHashSet();

        // Registered and fresh candidates share groups, so an already registered driver competes
        // with new jars. Example: a registered bundled 1.0 and a fresh add-on 1.0 of the same
        // class sort with the add-on first, so the add-on is registered and the bundled one is
        // queued for removal.
        Map<String, List<DelegatingDriver>> allDrivers = Stream.of(registeredDrivers, loadedDrivers)
                .flatMap(Set::stream)
                .collect(Collectors.groupingBy(this::getDriverName, Collectors.toList()));

        for (Map.Entry<String, List<DelegatingDriver>> entry : allDrivers.entrySet()) {
            List<DelegatingDriver> drivers = entry.getValue();
            drivers.sort(DRIVER_COMPARATOR);
            DelegatingDriver first = drivers.get(0);
            if (drivers.size() > 1) {
                logger.info("action=load_drivers multiple version drivers exist, {} drivers found.", drivers.size());
                logger.info("   driver name is {}, select version {}.{}, loaded from file {}",
                        first.getClass().getName(),
                        first.getMajorVersion(),
                        first.getMinorVersion(),
                        first.getPath().getFileName());
            }
            // Only a winner absent from the snapshot is registered; every other group member found
            // in the snapshot is deregistered, and losers that were never registered are simply
            // dropped.
            if (!registeredDrivers.contains(first)) {
                toBeRegistered.add(first);
            }
            drivers.remove(first);
            for (DelegatingDriver driver : drivers) {
                if (registeredDrivers.contains(driver)) {
                    toBeUnregistered.add(driver);
                }
            }
        }

        // unregister all jdbc drivers loaded outside of DriverClassLoader.
        Collections.list(getDrivers())
                .stream()
                .filter(driver -> driver.getClass() != DelegatingDriver.class)
                .forEach(toBeUnregistered::add);

        // Deregistration runs before registration, so a swapped class is briefly absent rather
        // than present twice. This set also holds every registered driver whose class is not
        // exactly DelegatingDriver, subclasses included.
        toBeUnregistered.forEach(this::unregisterDriver);
        toBeRegistered.forEach(this::registerDriver);

        logger.info("action=load_drivers spent {} ms to rescan all jdbc drivers", (System.currentTimeMillis() - startTime));

        // Loaders still backing a registered driver after the swap stay open; every other
        // DriverClassLoader from this scan, such as those of losing or redundant candidates, is
        // closed.
        Set<ClassLoader> inUse = listAllDrivers().stream()
                .map(driver -> driver.unwrap().getClass().getClassLoader())
                .collect(Collectors.toSet());
        loadedDrivers.stream()
                .map(driver -> driver.unwrap().getClass().getClassLoader())
                .filter(loader -> loader instanceof DriverClassLoader && !inUse.contains(loader))
                .distinct()
                .forEach(this::closeLoader);
    }
}
