package com.splunk.dbx.utils;

import com.splunk.dbx.splunkclient.Namespace;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Files of the app under $SPLUNK_HOME, read on every call from the SPLUNK_HOME system property, or
 * from the environment when the property is unset (search commands run without it).
 */
public final class StaticFilePaths {

    private StaticFilePaths() {
    }

    public static Path getAppsPath() {
        return Paths.get(System.getProperty("SPLUNK_HOME", System.getenv("SPLUNK_HOME")), "etc", "apps");
    }

    public static Path getDbxInstallPath() {
        return getAppsPath().resolve(Namespace.APP_DBX);
    }

    public static Path getDriversFolder() {
        return getDbxInstallPath().resolve("drivers");
    }

    public static Path getConfigFolder() {
        return getDbxInstallPath().resolve("config");
    }

    public static Path getKeyStorePath() {
        return getDbxInstallPath().resolve("keystore").resolve("default.jks");
    }

    /**
     * The encrypted keystore password; the query server restarts when this file changes.
     */
    public static Path getKeyStorePasswordPath() {
        return getDbxInstallPath().resolve("local").resolve("secrets.conf");
    }

    public static Path getPassphrasePath() {
        return getDbxInstallPath().resolve("keystore").resolve("identity.dat");
    }

    public static Path getCloudConfPath() {
        return getAppsPath().resolve(Namespace.APP_100_WHISPER_SEARCHHEAD).resolve("default").resolve("cloud.conf");
    }
}
