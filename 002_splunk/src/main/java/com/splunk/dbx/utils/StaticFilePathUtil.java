package com.splunk.dbx.utils;

import java.nio.file.Path;

public final class StaticFilePathUtil {

    private StaticFilePathUtil() {
    }

    /**
     * The identity file holds the passphrase, the same file as StaticFilePaths.getPassphrasePath.
     */
    public static Path getIdentityPath() {
        return StaticFilePaths.getPassphrasePath();
    }
}
