/*
 * Base type for the command-line entry points: constructing a command initializes SecurityManager
 * with a keystore password. Its static helpers read the JVM runtime name, choose the keystore
 * password from the security files generator or the first argument, rescan drivers for one JDBC
 * class, and build a Splunk REST service bound to a session key and owner.
 */
package com.splunk.dbx.command;

import com.google.common.base.Strings;
import com.splunk.Service;
import com.splunk.dbx.service.driver.DriverServiceImpl;
import com.splunk.dbx.splunkclient.Namespace;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.SecurityManager;

import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.commons.lang3.Validate;

public abstract class DbxCommand {

    protected static final String PID = "pid";

    /**
     * Shared by the constructor and extractKeystorePassword, so both prefer the same
     * generator-supplied password.
     */
    private static final SecurityFilesGenerator securityFilesGenerator = new SecurityFilesGenerator();

    DbxCommand() {
        this("changeme");
    }

    /**
     * The password is chosen in this order: the generator's password, else the argument, else
     * "changeme" when the result is null or empty. Example: no generator password and an argument
     * of "" gives "changeme".
     */
    DbxCommand(String password) {
        password = securityFilesGenerator
                .getPlainKeystorePassword()
                .orElse(password);
        if (!Strings.isNullOrEmpty(password)) {
            SecurityManager.initialize(password);
        } else {
            SecurityManager.initialize("changeme");
        }
    }

    protected static String getPid() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    /**
     * Returns the generator's password if it has one, otherwise args[0]. The result is null when
     * args is null or empty.
     */
    protected static String extractKeystorePassword(final String[] args) {
        return securityFilesGenerator
                .getPlainKeystorePassword()
                .orElseGet(() -> {
                    if (args != null && args.length > 0) {
                        return args[0];
                    }
                    return null;
                });
    }

    /**
     * Builds a driver service limited to the single given class and rescans the drivers folder, so
     * that class becomes loadable.
     */
    public static void loadDriver(Path driversFolder, String jdbcDriverClass) {
        DriverServiceImpl driverService = new DriverServiceImpl(
                driversFolder,
                Collections.singletonList(jdbcDriverClass));
        driverService.rescan();
    }

    /**
     * Validate.isTrue throws IllegalArgumentException when the session key or the URI is null or
     * empty. A malformed URI surfaces as MalformedURLException.
     */
    public static Service createService(String splunkUri, String sessionKey, String username)
            throws MalformedURLException {
        Validate.isTrue(!Strings.isNullOrEmpty(sessionKey), "No session key has been found");
        Validate.isTrue(!Strings.isNullOrEmpty(splunkUri), "No Splunk uri has been found");
        return new SplunkServiceBuilder()
                .withServerUrl(new URL(splunkUri))
                .withSessionKey(sessionKey)
                .withNamespace(new Namespace(username, "-"))
                .build();
    }
}
