package com.splunk;

/**
 * The app's connection to the host, built by SplunkServiceBuilder from host, port, scheme, token
 * and the default namespace (owner, app, sharing).
 */
public class DbxService extends Service {

    public DbxService(Args args) {
        super(args);
    }

    public static Service connect(Args args) {
        return new DbxService(args);
    }
}
