/*
 * Keeps one entity collection per API endpoint path, so repeated single-entity lookups on the same
 * builder reuse that collection.
 */
package com.splunk.dbx.model.repository;

import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.Service;

import java.util.HashMap;
import java.util.Map;

/**
 * Cached single entity retriever
 */
public class CachingEntityBuilder extends EntityBuilder {

    private final Map<String, EntityCollection<Entity>> collectionMap = new HashMap<>();

    public CachingEntityBuilder(Service service) {
        super(service);
    }

    @Override
    public Entity buildEntity(String... args) {
        String path = buildApiEndpoint(baseUrl, this.path, "");
        EntityCollection<Entity> collection = collectionMap.computeIfAbsent(path, k -> buildCollection());
        // Only the first argument is used as the entity name, and a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        return collection.get(args[0]);
    }
}
