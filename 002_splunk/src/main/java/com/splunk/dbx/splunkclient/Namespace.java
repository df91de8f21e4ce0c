/*
 * Holds the Splunk SDK arguments for owner, app and sharing scope. Each constructor stores only
 * the values that are not null.
 */
package com.splunk.dbx.splunkclient;

import com.splunk.Args;

public class Namespace extends Args {
    public static final String APP_DBX = "splunk_app_db_connect";
    public static final String APP_ALL = "-";
    public static final String APP_100_WHISPER_SEARCHHEAD = "100-whisper-searchhead";
    public static final String OWNER_ALL = "-";
    public static final String OWNER_NOBODY = "nobody";

    public Namespace(String owner, String app, String sharing) {
        if (owner != null) {
            this.put("owner", owner);
        }
        if (app != null) {
            this.put("app", app);
        }
        if (sharing != null) {
            this.put("sharing", sharing);
        }
    }

    public Namespace(String owner, String app) {
        // An empty sharing value is still stored, while null would leave the key out.
        this(owner, app, "");
    }

    public Namespace(String owner) {
        // Defaults the app to DB Connect and leaves sharing out.
        this(owner, APP_DBX, null);
    }

    public Namespace() {
        // Uses owner nobody with APP_ALL and an empty sharing value.
        this(OWNER_NOBODY, APP_ALL);
    }
}
