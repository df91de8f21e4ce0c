// Stand-in for the host's client SDK class com.splunk.EntityCollection: a REST collection as a map
// from entry title to entity, listed lazily; create() posts a new entry.
package com.splunk;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EntityCollection<T extends Entity> extends AbstractMap<String, T> {

    private final Service service;
    private final String path;
    private final Class<T> itemClass;
    private final Args listArgs;
    private Map<String, T> items;

    /** listArgs (may be null) are sent as query parameters of the listing. */
    protected EntityCollection(Service service, String path, Class<T> itemClass, Args listArgs) {
        this.service = service;
        this.path = path;
        this.itemClass = itemClass;
        this.listArgs = listArgs;
    }

    public String getPath() {
        return path;
    }

    private Map<String, T> items() {
        if (items == null) {
            Map<String, T> listed = new LinkedHashMap<>();
            // Entries that share a name overwrite one another here, so only the last one listed is
            // kept; the SDK keeps every entity under a name and its get() throws when a name is
            // ambiguous.
            service.readEntries(service.get(path, listArgs)).forEach(entry -> listed.put((String) entry.get("name"), item(entry)));
            items = listed;
        }
        return items;
    }

    private T item(Map<String, Object> entry) {
        try {
            T item = itemClass.getConstructor(Service.class, String.class).newInstance(service, (String) entry.get("path"));
            item.load(entry);
            return item;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    public T create(String name) {
        return create(name, Map.of());
    }

    public T create(String name, Map<String, Object> args) {
        Map<String, Object> form = new LinkedHashMap<>(args);
        form.put("name", name);
        T created = item(service.readEntries(service.post(path, form)).get(0));
        items = null;
        return created;
    }

    @Override
    public Set<Entry<String, T>> entrySet() {
        return items().entrySet();
    }

    @Override
    public T get(Object title) {
        return items().get(title);
    }
}
