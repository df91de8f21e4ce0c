package com.splunk.dbx.server.util;

public class ConfFileNameUtil {

    private ConfFileNameUtil() {

    }

    // Replace non-word and non-hyphen to underscore
    public static String sanitize(String filename) {
        // \w covers letters, digits and underscore; e.g. "My Input.v2" becomes "my_input_v2".
        return filename.toLowerCase().replaceAll("[^\\w\\-]", "_");
    }
}
