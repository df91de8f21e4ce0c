// Stand-in for the host's client SDK class com.splunk.Entity: one REST entity as a map of its
// content, loaded lazily (constructing it and getPath() send nothing).
package com.splunk;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Entity extends AbstractMap<String, Object> {

    private final Service service;
    private final String path;
    private String title;
    private Map<String, Object> content;

    public Entity(Service service, String path) {
        this.service = service;
        this.path = path;
    }

    @SuppressWarnings("unchecked")
    void load(Map<String, Object> entry) {
        this.title = (String) entry.get("name");
        this.content = (Map<String, Object>) entry.get("content");
    }

    private Map<String, Object> content() {
        if (content == null) {
            refresh();
        }
        return content;
    }

    /** GETs the entity; a missing one throws HttpException(404). */
    public Entity refresh() {
        List<Map<String, Object>> entries = service.readEntries(service.get(path));
        if (entries.isEmpty()) {
            throw new HttpException(404, "Not found: " + path);
        }
        load(entries.get(0));
        return this;
    }

    public Entity validate() {
        content();
        return this;
    }

    public String getPath() {
        return path;
    }

    public Service getService() {
        return service;
    }

    public String getTitle() {
        content();
        return title;
    }

    /** Owner and app from eai:acl; null when the entity has none. */
    public EntityMetadata getMetadata() {
        Object acl = content().get("eai:acl");
        return acl instanceof Map ? new EntityMetadata((Map<?, ?>) acl) : null;
    }

    public void update(Map<String, Object> args) {
        service.post(path, args);
        content = null;
    }

    public void remove() {
        service.delete(path);
    }

    public void enable() {
        service.post(path + "/enable", Map.of());
        content = null;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return content().entrySet();
    }

    @Override
    public Object get(Object key) {
        return content().get(key);
    }
}
