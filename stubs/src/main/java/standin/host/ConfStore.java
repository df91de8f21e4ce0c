// Part of the host stand-in (see HostStandIn): the .conf files of $SPLUNK_HOME/etc/apps/<app>/,
// read from default/ and local/ (local wins, key by key), changes written to local/. ACLs are kept
// the same way in <app>/metadata/local.meta, one stanza "<file>/<stanza>" each.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads and writes the stanza maps of app .conf and local.meta files: stanzas() and findApp() give
 * the merged view that reads see, while write, removeLocal and the ACL methods each parse one
 * file, change its map and rewrite the whole file, so comments in a rewritten file are lost.
 */
final class ConfStore {

    private final Path apps;

    ConfStore(Path splunkHome) {
        this.apps = splunkHome.resolve("etc").resolve("apps");
    }

    /** App folder names, sorted; a concrete first app is put first. */
    List<String> apps(String first) {
        List<String> names = new ArrayList<>();
        if (!"-".equals(first)) {
            names.add(first);
        }
        if (Files.isDirectory(apps)) {
            try (Stream<Path> dirs = Files.list(apps)) {
                dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString()).sorted()
                        .filter(name -> !names.contains(name)).forEach(names::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    /** The stanzas of one app's file, default/ and local/ merged. */
    Map<String, Map<String, String>> stanzas(String app, String file) {
        // Only default/ and local/ of one app are layered here, whereas Splunk also layers
        // etc/system and other apps by precedence and lets a [default] stanza supply keys to every
        // stanza.
        Map<String, Map<String, String>> merged = read(path(app, "default", file + ".conf"));
        read(path(app, "local", file + ".conf")).forEach((name, keys) ->
                merged.computeIfAbsent(name, n -> new LinkedHashMap<>()).putAll(keys));
        return merged;
    }

    Map<String, String> stanza(String app, String file, String name) {
        return stanzas(app, file).get(name);
    }

    /** The first app (ns app first) that has the stanza, or null. */
    String findApp(String nsApp, String file, String name) {
        return apps(nsApp).stream().filter(app -> stanza(app, file, name) != null).findFirst().orElse(null);
    }

    void write(String app, String file, String name, Map<String, String> values) {
        Path local = path(app, "local", file + ".conf");
        Map<String, Map<String, String>> stanzas = read(local);
        stanzas.computeIfAbsent(name, n -> new LinkedHashMap<>()).putAll(values);
        store(local, stanzas);
    }

    /** Removes the stanza from local/; false when it is not there. */
    boolean removeLocal(String app, String file, String name) {
        Path local = path(app, "local", file + ".conf");
        Map<String, Map<String, String>> stanzas = read(local);
        if (stanzas.remove(name) == null) {
            return false;
        }
        store(local, stanzas);
        return true;
    }

    boolean inDefault(String app, String file, String name) {
        return read(path(app, "default", file + ".conf")).containsKey(name);
    }

    Map<String, String> acl(String app, String file, String name) {
        return read(path(app, "metadata", "local.meta")).getOrDefault(file + "/" + name, Map.of());
    }

    void writeAcl(String app, String file, String name, Map<String, String> acl) {
        Path meta = path(app, "metadata", "local.meta");
        Map<String, Map<String, String>> stanzas = read(meta);
        stanzas.computeIfAbsent(file + "/" + name, n -> new LinkedHashMap<>()).putAll(acl);
        store(meta, stanzas);
    }

    void removeAcl(String app, String file, String name) {
        Path meta = path(app, "metadata", "local.meta");
        Map<String, Map<String, String>> stanzas = read(meta);
        if (stanzas.remove(file + "/" + name) != null) {
            store(meta, stanzas);
        }
    }

    private Path path(String app, String folder, String fileName) {
        return apps.resolve(app).resolve(folder).resolve(fileName);
    }

    /** [stanza] headers, key = value lines, # or ; comments; a value ending in \ goes on on the next line. */
    private static Map<String, Map<String, String>> read(Path file) {
        Map<String, Map<String, String>> stanzas = new LinkedHashMap<>();
        if (!Files.exists(file)) {
            return stanzas;
        }
        try {
            Map<String, String> current = null;
            String pendingKey = null;
            for (String line : Files.readAllLines(file)) {
                if (pendingKey != null) {
                    String previous = current.get(pendingKey);
                    String value = previous.substring(0, previous.length() - 1) + "\n" + line;
                    current.put(pendingKey, value);
                    pendingKey = value.endsWith("\\") ? pendingKey : null;
                    continue;
                }
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                    continue;
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    current = stanzas.computeIfAbsent(trimmed.substring(1, trimmed.length() - 1), n -> new LinkedHashMap<>());
                } else if (current != null && trimmed.contains("=")) {
                    String key = trimmed.substring(0, trimmed.indexOf('=')).trim();
                    String value = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                    current.put(key, value);
                    pendingKey = value.endsWith("\\") ? key : null;
                }
            }
            return stanzas;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void store(Path file, Map<String, Map<String, String>> stanzas) {
        StringBuilder text = new StringBuilder();
        stanzas.forEach((name, keys) -> {
            text.append('[').append(name).append("]\n");
            keys.forEach((key, value) -> text.append(key).append(" = ").append(value.replace("\n", "\\\n")).append('\n'));
            text.append('\n');
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
