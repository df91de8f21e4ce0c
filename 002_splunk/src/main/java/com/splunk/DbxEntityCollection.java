package com.splunk;

/**
 * An entity collection at any path (a fullpath result or an absolute one), with optional listing
 * arguments sent as query parameters (e.g. a search filter).
 */
public class DbxEntityCollection<T extends Entity> extends EntityCollection<T> {

    public DbxEntityCollection(Service service, String path, Class<T> itemClass, Args listArgs) {
        super(service, path, itemClass, listArgs);
    }
}
