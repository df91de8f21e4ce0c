// Stand-in for the host platform's server process: its REST API on the management port,
// its KV store, its HTTP event collector (HEC) and its search export, doing the work for the paths
// this project calls. Confs come from $SPLUNK_HOME/etc/apps/<app>/default|local/*.conf (changes go
// to local/, see ConfStore); KV records and HEC events are kept under $SPLUNK_HOME/var/standin/.
// Every REST request must carry "Authorization: Splunk <session key>". Listens on 127.0.0.1 only.
// Answers: entities as {"entry":[{"name","path","content"}]} (content with a nested "eai:acl"), KV
// data as raw JSON, export as <results><result><field k="…">value</field>…</result></results>,
// errors as {"messages":[{"type":"ERROR","text":…}]}.
// Start: java standin.host.HostStandIn <SPLUNK_HOME> <port> <session key>  (or HostStandIn.start).
package standin.host;

import static standin.LoopbackServer.parseForm;
import static standin.LoopbackServer.reply;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import standin.LoopbackServer;
import standin.LoopbackServer.Failure;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Serves two loopback listeners from one object: handle() checks the key and splits the path into
 * namespace and rest, then route() sends conf-backed collections to stanzas(), KV paths to kv()
 * and a few fixed GET answers back as JSON. collect() appends HEC events to a JSON-lines file that
 * export() reads back as XML. Conf and event-file access happens under this object's monitor. The
 * HEC listener exists only when an [http] inputs stanza gives a port at construction.
 */
public final class HostStandIn implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern KV_PAIR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    /**
     * The caller is always this one user with the fixed ROLES table, whereas Splunk derives user,
     * roles and capabilities from the session and authorize settings.
     */
    private static final String USER = "admin";
    private static final Map<String, Role> ROLES = Map.of(
            "admin", new Role(List.of("admin_all_objects", "db_connect_edit_connection_ssl"), List.of("power", "user")),
            "power", new Role(List.of("schedule_search"), List.of("user")),
            "user", new Role(List.of("search"), List.of()));

    private final Path splunkHome;
    private final String sessionKey;
    private final ConfStore confs;
    private final LoopbackServer hec;
    private final LoopbackServer server;

    private HostStandIn(Path splunkHome, int port, String sessionKey) throws IOException {
        this.splunkHome = splunkHome;
        this.sessionKey = sessionKey;
        this.confs = new ConfStore(splunkHome);
        String hecApp = confs.findApp("-", "inputs", "http");
        String hecPort = hecApp == null ? null : confs.stanza(hecApp, "inputs", "http").get("port");
        this.hec = hecPort == null ? null : listen(Integer.parseInt(hecPort), this::collect);
        this.server = listen(port, this::handle);
    }

    /** Starts the host stand-in on 127.0.0.1:port (0 = a free port); close() stops it. */
    public static HostStandIn start(Path splunkHome, int port, String sessionKey) throws IOException {
        return new HostStandIn(splunkHome, port, sessionKey);
    }

    public int port() {
        return server.port();
    }

    @Override
    public void close() {
        server.close();
        if (hec != null) {
            hec.close();
        }
    }

    /** Arguments: SPLUNK_HOME (default: env SPLUNK_HOME), port (default 8089), session key (default: env SESSION_KEY). */
    public static void main(String[] args) throws IOException {
        Path home = Paths.get(args.length > 0 ? args[0] : System.getenv("SPLUNK_HOME"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        String key = args.length > 2 ? args[2] : System.getenv("SESSION_KEY");
        HostStandIn host = start(home, port, key);
        System.out.println("host stand-in: REST on http://127.0.0.1:" + host.port()
                + (host.hec == null ? "" : ", HEC on http://127.0.0.1:" + host.hec.port())
                + ", SPLUNK_HOME=" + home.toAbsolutePath());
    }

    private static LoopbackServer listen(int port, LoopbackServer.Handler handler) throws IOException {
        return new LoopbackServer(port, "/", handler, e -> messages(String.valueOf(e)));
    }

    private static Object messages(String text) {
        return Map.of("messages", List.of(Map.of("type", "ERROR", "text", text)));
    }

    private static Failure error(int status, String text) {
        return new Failure(status, messages(text));
    }

    private record Role(List<String> capabilities, List<String> imported) {
    }

    /** One REST request: method, namespace, path segments after it (decoded), query + form parameters, body. */
    private record Request(String method, String app, List<String> rest, Map<String, List<String>> params, byte[] body) {
        String param(String name) {
            return LoopbackServer.param(params, name);
        }
    }

    /** A stanza-backed collection: conf file, stanza name prefix, whether titles keep the prefix, REST base path. */
    private record Kind(String file, String prefix, boolean titleWithPrefix, String base) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the Splunk scheme with this single key is accepted; Splunk itself also takes Basic
        // credentials and Bearer tokens.
        if (!("Splunk " + sessionKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw error(401, "call not properly authenticated");
        }
        List<String> parts = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                parts.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        String app;
        List<String> rest;
        if (!parts.isEmpty() && parts.get(0).equals("services")) {
            app = "-";
            rest = parts.subList(1, parts.size());
        } else if (parts.size() >= 3 && parts.get(0).equals("servicesNS")) {
            app = parts.get(2);
            rest = parts.subList(3, parts.size());
        } else {
            throw error(404, "Not found");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, List<String>> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        Request request = new Request(exchange.getRequestMethod(), app, rest, params, body);
        String path = String.join("/", rest);
        if (path.equals("search/jobs/export") || path.equals("search/v2/jobs/export")) {
            export(exchange, request);
            return;
        }
        Object answer;
        synchronized (this) {
            answer = route(request, path);
        }
        // Answers are always JSON and output_mode is never read, whereas Splunk answers Atom XML
        // unless output_mode=json is asked for.
        reply(exchange, 200, answer);
    }

    private Object route(Request r, String path) {
        List<String> rest = r.rest();
        if (path.startsWith("configs/conf-")) {
            return stanzas(r, new Kind(rest.get(1).substring(5), "", false, "configs/" + rest.get(1)), rest.subList(2, rest.size()));
        }
        if (path.startsWith("data/inputs/mi_input") || path.startsWith("data/inputs/mi_output")) {
            return stanzas(r, new Kind("inputs", rest.get(2) + "://", false, "data/inputs/" + rest.get(2)), rest.subList(3, rest.size()));
        }
        if (path.equals("data/inputs/http/http") || path.startsWith("data/inputs/http/http/")) {
            return stanzas(r, new Kind("inputs", "", false, "data/inputs/http"), rest.subList(3, rest.size()));
        }
        if (path.startsWith("data/inputs/http")) {
            return stanzas(r, new Kind("inputs", "http://", true, "data/inputs/http"), rest.subList(3, rest.size()));
        }
        if (path.startsWith("saved/searches")) {
            return stanzas(r, new Kind("savedsearches", "", false, "saved/searches"), rest.subList(2, rest.size()));
        }
        if (path.startsWith("storage/collections/config")) {
            return stanzas(r, new Kind("collections", "", false, "storage/collections/config"), rest.subList(3, rest.size()));
        }
        if (path.startsWith("storage/collections/data/")) {
            return kv(r, rest.get(3), rest.size() > 4 ? rest.get(4) : null);
        }
        if (r.method().equals("GET")) {
            switch (path) {
                case "server/info":
                    // Fixed values, not facts about any running host.
                    return entries(entry("server-info", "/services/server/info",
                            Map.of("serverName", "standin-host", "product_type", "enterprise", "version", "9.1.0")));
                case "shcluster/config":
                    return entries(entry("config", "/services/shcluster/config", Map.of("mode", "disabled")));
                case "authentication/current-context":
                    return entries(entry(USER, "/services/authentication/current-context",
                            Map.of("username", USER, "roles", List.of(USER), "capabilities", capabilities(USER))));
                case "authorization/roles":
                    List<Map<String, Object>> roles = new ArrayList<>();
                    new TreeSet<>(ROLES.keySet()).forEach(role -> roles.add(entry(role, "/services/authorization/roles/" + role,
                            Map.of("capabilities", ROLES.get(role).capabilities(), "imported_roles", ROLES.get(role).imported()))));
                    return Map.of("entry", roles);
                default:
            }
        }
        throw error(404, "Not found: " + path);
    }

    /** The capabilities of a role and of the roles it imports. */
    private static Set<String> capabilities(String role) {
        Set<String> capabilities = new TreeSet<>(ROLES.get(role).capabilities());
        ROLES.get(role).imported().forEach(imported -> capabilities.addAll(capabilities(imported)));
        return capabilities;
    }

    private Object stanzas(Request r, Kind kind, List<String> tail) {
        if (tail.isEmpty() && r.method().equals("GET")) {
            // Every match is returned with no count/offset paging, which Splunk applies with 30
            // entries by default, and search only works as one exact key=value test.
            List<Map<String, Object>> listed = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            String search = r.param("search");
            for (String app : confs.apps(r.app())) {
                confs.stanzas(app, kind.file()).forEach((stanza, values) -> {
                    if (stanza.startsWith(kind.prefix()) && matches(search, values) && seen.add(stanza)) {
                        listed.add(entryOf(kind, app, stanza, values));
                    }
                });
            }
            return Map.of("entry", listed);
        }
        if (tail.isEmpty() && r.method().equals("POST")) {
            String name = r.param("name");
            if (name == null || r.app().equals("-")) {
                throw error(400, "Creating an object needs a name and an app namespace");
            }
            String stanza = kind.prefix() + name;
            if (confs.stanza(r.app(), kind.file(), stanza) != null) {
                throw error(409, "An object with name=" + name + " already exists");
            }
            Map<String, String> values = values(r.params());
            if (kind.prefix().equals("http://")) {
                values.putIfAbsent("token", UUID.randomUUID().toString());
            }
            confs.write(r.app(), kind.file(), stanza, values);
            return entries(entryOf(kind, r.app(), stanza, confs.stanza(r.app(), kind.file(), stanza)));
        }
        String stanza = kind.prefix() + tail.get(0);
        String app = confs.findApp(r.app(), kind.file(), stanza);
        if (app == null) {
            throw error(404, "Could not find object id=" + tail.get(0));
        }
        String action = r.method() + " " + (tail.size() > 1 ? tail.get(1) : "");
        switch (action) {
            case "GET ":
                break;
            case "POST ":
                confs.write(app, kind.file(), stanza, values(r.params()));
                break;
            case "POST enable":
                confs.write(app, kind.file(), stanza, Map.of("disabled", "0"));
                break;
            case "POST acl":
                Map<String, String> acl = new LinkedHashMap<>();
                for (String key : List.of("owner", "sharing", "perms.read", "perms.write")) {
                    if (r.param(key) != null) {
                        acl.put(key, r.param(key));
                    }
                }
                confs.writeAcl(app, kind.file(), stanza, acl);
                break;
            case "POST move":
                String to = r.param("app");
                confs.write(to, kind.file(), stanza, confs.stanza(app, kind.file(), stanza));
                confs.writeAcl(to, kind.file(), stanza, confs.acl(app, kind.file(), stanza));
                confs.removeLocal(app, kind.file(), stanza);
                confs.removeAcl(app, kind.file(), stanza);
                app = to;
                break;
            case "DELETE ":
                if (!confs.removeLocal(app, kind.file(), stanza)) {
                    throw error(400, "Object id=" + tail.get(0) + " is defined in default/ and cannot be removed");
                }
                confs.removeAcl(app, kind.file(), stanza);
                return Map.of("entry", List.of());
            default:
                throw error(404, "Not found: " + action);
        }
        return entries(entryOf(kind, app, stanza, confs.stanza(app, kind.file(), stanza)));
    }

    /** The search filter of a listing: key=value. */
    private static boolean matches(String search, Map<String, String> values) {
        if (search == null) {
            return true;
        }
        int eq = search.indexOf('=');
        return search.substring(eq + 1).equals(values.get(search.substring(0, Math.max(eq, 0))));
    }

    /** Stanza keys from request parameters: all but name, output_mode and eai:*; repeated values joined by commas. */
    private static Map<String, String> values(Map<String, List<String>> params) {
        Map<String, String> values = new LinkedHashMap<>();
        params.forEach((key, list) -> {
            if (!key.equals("name") && !key.equals("output_mode") && !key.startsWith("eai:")) {
                values.put(key, String.join(",", list));
            }
        });
        return values;
    }

    private Map<String, Object> entryOf(Kind kind, String app, String stanza, Map<String, String> values) {
        String name = stanza.substring(kind.prefix().length());
        Map<String, String> meta = confs.acl(app, kind.file(), stanza);
        String owner = meta.getOrDefault("owner", "nobody");
        Map<String, Object> acl = new LinkedHashMap<>();
        acl.put("app", app);
        acl.put("owner", owner);
        acl.put("sharing", meta.getOrDefault("sharing", "app"));
        acl.put("perms", Map.of("read", commaList(meta.getOrDefault("perms.read", "*")),
                "write", commaList(meta.getOrDefault("perms.write", "admin"))));
        // These are always true here whatever the perms, whereas Splunk derives them from the
        // caller's rights.
        acl.put("can_write", true);
        acl.put("modifiable", true);
        acl.put("removable", !confs.inDefault(app, kind.file(), stanza));
        Map<String, Object> content = new LinkedHashMap<>(values);
        content.put("eai:acl", acl);
        String path = "/servicesNS/" + owner + "/" + app + "/" + kind.base() + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        return entry(kind.titleWithPrefix() ? stanza : name, path, content);
    }

    private static List<String> commaList(String text) {
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\\s*,\\s*"));
    }

    private static Map<String, Object> entry(String name, String path, Map<String, ?> content) {
        return Map.of("name", name, "path", path, "content", content);
    }

    private static Map<String, Object> entries(Map<String, Object> entry) {
        return Map.of("entry", List.of(entry));
    }

    /** KV store data of a collection defined in collections.conf: records kept as one JSON file. */
    @SuppressWarnings("unchecked")
    private Object kv(Request r, String collection, String key) {
        String app = confs.findApp(r.app(), "collections", collection);
        if (app == null) {
            throw error(404, "Collection not found: " + collection);
        }
        Path file = splunkHome.resolve("var/standin/kvstore").resolve(app).resolve(collection + ".json");
        try {
            // Query parameters such as query, sort, limit and skip are ignored, so a GET on the
            // collection always gives every record.
            Map<String, Object> records = Files.exists(file) ? MAPPER.readValue(file.toFile(), LinkedHashMap.class) : new LinkedHashMap<>();
            if (r.method().equals("GET")) {
                if (key == null) {
                    return new ArrayList<>(records.values());
                }
                if (!records.containsKey(key)) {
                    throw error(404, "Could not find object " + key);
                }
                return records.get(key);
            }
            if (r.method().equals("POST")) {
                Map<String, Object> record = MAPPER.readValue(r.body(), LinkedHashMap.class);
                if (key == null) {
                    key = record.containsKey("_key") ? String.valueOf(record.get("_key")) : UUID.randomUUID().toString().replace("-", "");
                    if (records.containsKey(key)) {
                        throw error(409, "A document with the same key and user already exists: " + key);
                    }
                }
                record.put("_key", key);
                records.put(key, record);
            } else if (r.method().equals("DELETE") && key != null) {
                if (records.remove(key) == null) {
                    throw error(404, "Could not find object " + key);
                }
            } else {
                throw error(405, "Method not allowed");
            }
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), records);
            return Map.of("_key", key);
        } catch (IOException e) {
            throw error(400, "Bad KV store request: " + e.getMessage());
        }
    }

    private Path eventsFile() {
        return splunkHome.resolve("var/standin/events.jsonl");
    }

    /** HEC: POST /services/collector/event with concatenated JSON events, "Authorization: Splunk <token>". */
    private void collect(HttpExchange exchange) throws IOException {
        // Only the JSON event path is served; Splunk's HEC also has /services/collector and
        // /services/collector/raw.
        if (!exchange.getRequestURI().getPath().equals("/services/collector/event")) {
            throw error(404, "Not found");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            throw error(401, "Token is required");
        }
        String token = authorization.replaceFirst("^Splunk\\s+", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            String globalApp = confs.findApp("-", "inputs", "http");
            if (globalApp == null || "1".equals(confs.stanza(globalApp, "inputs", "http").get("disabled"))) {
                throw error(403, "HTTP Event Collector is disabled");
            }
            Map.Entry<String, Map<String, String>> found = null;
            lookup:
            for (String app : confs.apps("-")) {
                for (Map.Entry<String, Map<String, String>> stanza : confs.stanzas(app, "inputs").entrySet()) {
                    // Only the token and its disabled flag are checked; an index given in an event
                    // is kept without the allowed-index check Splunk applies to a token.
                    if (stanza.getKey().startsWith("http://") && token.equals(stanza.getValue().get("token"))) {
                        found = stanza;
                        break lookup;
                    }
                }
            }
            if (found == null) {
                throw error(403, "Invalid token");
            }
            Map<String, String> input = found.getValue();
            String inputName = found.getKey().substring("http://".length());
            if ("1".equals(input.get("disabled"))) {
                throw error(403, "Token disabled");
            }
            if (new String(body, StandardCharsets.UTF_8).isBlank()) {
                throw error(400, "No data");
            }
            try (MappingIterator<JsonNode> events = MAPPER.readerFor(JsonNode.class).readValues(body)) {
                while (events.hasNext()) {
                    JsonNode event = events.next();
                    if (!event.isObject() || event.path("event").isMissingNode() || event.path("event").isNull()) {
                        throw error(400, "Event field is required");
                    }
                    ObjectNode kept = (ObjectNode) event;
                    putIfAbsent(kept, "index", input.getOrDefault("index", "main"));
                    putIfAbsent(kept, "sourcetype", input.getOrDefault("sourcetype", "httpevent"));
                    putIfAbsent(kept, "source", input.getOrDefault("source", "http:" + inputName));
                    putIfAbsent(kept, "host", "127.0.0.1");
                    putIfAbsent(kept, "time", String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0));
                    lines.add(MAPPER.writeValueAsString(kept) + "\n");
                }
            } catch (IOException | RuntimeException e) {
                throw e instanceof Failure ? (Failure) e : error(400, "Invalid data format");
            }
            Files.createDirectories(eventsFile().getParent());
            Files.writeString(eventsFile(), String.join("", lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(exchange, 200, Map.of("text", "Success", "code", 0));
    }

    private static void putIfAbsent(ObjectNode node, String field, String value) {
        if (!node.hasNonNull(field)) {
            node.put(field, value);
        }
    }

    /** Search export from the kept HEC events, filtered by the index=, sourcetype=, source= terms and the f fields. */
    private void export(HttpExchange exchange, Request r) throws IOException {
        String search = r.param("search") == null ? "" : r.param("search").trim();
        if (search.startsWith("|savedsearch ")) {
            String name = search.substring("|savedsearch ".length()).trim();
            String app;
            synchronized (this) {
                app = confs.findApp(r.app(), "savedsearches", name);
                search = app == null ? null : confs.stanza(app, "savedsearches", name).getOrDefault("search", "");
            }
            if (search == null) {
                throw error(404, "Saved search not found: " + name);
            }
        }
        Map<String, String> filters = new LinkedHashMap<>();
        // Only index=, sourcetype= and source= terms before the first pipe filter the events;
        // every other term, the time range and all later commands are ignored, unlike a real
        // search run.
        for (String term : search.replaceFirst("^search\\s+", "").split("\\s+")) {
            if (term.startsWith("|")) {
                break;
            }
            for (String field : List.of("index", "sourcetype", "source")) {
                if (term.startsWith(field + "=")) {
                    filters.put(field, term.substring(field.length() + 1).replaceAll("^\"|\"$", ""));
                }
            }
        }
        List<String> wanted = r.params().getOrDefault("f", List.of());
        List<String> lines;
        synchronized (this) {
            lines = Files.exists(eventsFile()) ? Files.readAllLines(eventsFile()) : List.of();
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("results");
            for (String line : lines) {
                JsonNode event = MAPPER.readTree(line);
                if (filters.entrySet().stream().allMatch(f -> f.getValue().equals(event.path(f.getKey()).asText()))) {
                    xml.writeStartElement("result");
                    for (Map.Entry<String, String> field : fields(event).entrySet()) {
                        if (wanted.isEmpty() || wanted.contains(field.getKey())) {
                            xml.writeStartElement("field");
                            xml.writeAttribute("k", field.getKey());
                            xml.writeCharacters(field.getValue());
                            xml.writeEndElement();
                        }
                    }
                    xml.writeEndElement();
                }
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * The fields of a kept event: _time, host, source, sourcetype, index, _raw, and the event's own top-level fields
     * (a JSON event) or its key="value" pairs (a text event, as the host's search-time extraction finds them).
     */
    private static Map<String, String> fields(JsonNode kept) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("_time", kept.path("time").asText());
        for (String meta : List.of("host", "source", "sourcetype", "index")) {
            fields.put(meta, kept.path(meta).asText());
        }
        JsonNode event = kept.path("event");
        fields.put("_raw", event.isTextual() ? event.asText() : event.toString());
        event.fields().forEachRemaining(field ->
                fields.put(field.getKey(), field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString()));
        // Only quoted key="value" pairs are picked up from text events, whereas Splunk's automatic
        // extraction also finds unquoted key=value pairs.
        Matcher pair = KV_PAIR.matcher(event.isTextual() ? event.asText() : "");
        while (pair.find()) {
            fields.putIfAbsent(pair.group(1), pair.group(2));
        }
        return fields;
    }
}
