/*
 * Stand-in for HashiCorp Vault's HTTP API, only the calls the project's secrets-manager strategies make:
 * AppRole login (POST /v1/auth/{mount}/login), KV v1 reads (GET /v1/{mount}/{path}), KV v2 reads
 * (GET /v1/{mount}/data/{path}) and database static credentials (GET /v1/{mount}/static-creds/{role}).
 * Secrets come from a JSON file, read again on every request:
 *   {"auth":     {"approle":  {"<role_id>": "<secret_id>"}},   (approle: the auth path)
 *    "kv":       {"secret":   {"<path>": {"<key>": "<value>"}}},
 *    "kv-v2":    {"kv":       {"<path>": {"<key>": "<value>"}}},
 *    "database": {"database": {"<role>": {"username": "<user>", "password": "<password>"}}}}
 * (each section: mount path -> contents). Listens on 127.0.0.1 only.
 * Start: java standin.vault.VaultStandIn <port> <secrets.json>, or VaultStandIn.start(port, file) in-process.
 */
package standin.vault;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VaultStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int DEFAULT_TTL_SECONDS = 2764800;

    private final HttpServer server;
    private final Path secretsFile;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private VaultStandIn(int port, Path secretsFile) throws IOException {
        this.secretsFile = secretsFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/v1/", this::handle);
        this.server.start();
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one); close() stops it. */
    public static VaultStandIn start(int port, Path secretsFile) throws IOException {
        return new VaultStandIn(port, secretsFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: VaultStandIn <port> <secrets.json>");
            System.exit(2);
        }
        VaultStandIn vault = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("action=vault_stand_in_started port=" + vault.port() + " secrets=" + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (IOException | RuntimeException e) {
            error(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath().substring("/v1/".length());
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        JsonNode secrets = JSON.readTree(secretsFile.toFile());
        String method = exchange.getRequestMethod();
        if (path.startsWith("auth/") && path.endsWith("/login") && path.length() > 11) {
            if (!method.equals("POST") && !method.equals("PUT")) {
                error(exchange, 405, "unsupported operation");
                return;
            }
            login(exchange, secrets.path("auth").get(path.substring(5, path.length() - 6)));
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")))) {
            error(exchange, 403, "permission denied");
        } else if (!method.equals("GET")) {
            error(exchange, 405, "unsupported operation");
        } else {
            read(exchange, secrets, path);
        }
    }

    private void login(HttpExchange exchange, JsonNode roles) throws IOException {
        if (roles == null) {
            error(exchange, 403, "permission denied");
            return;
        }
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        String roleId = body == null ? null : body.path("role_id").textValue();
        String secretId = body == null ? null : body.path("secret_id").textValue();
        if (roleId == null || secretId == null || !secretId.equals(roles.path(roleId).textValue())) {
            error(exchange, 400, "invalid role or secret ID");
            return;
        }
        String token = "hvs." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        ObjectNode auth = JSON.createObjectNode()
                .put("client_token", token)
                .put("accessor", UUID.randomUUID().toString())
                .put("lease_duration", DEFAULT_TTL_SECONDS)
                .put("renewable", true);
        auth.putArray("policies").add("default");
        ObjectNode answer = envelope(0);
        answer.set("auth", auth);
        send(exchange, 200, answer);
    }

    /** The longest mount of the kv, kv-v2 or database sections that the path lies under decides the engine. */
    private void read(HttpExchange exchange, JsonNode secrets, String path) throws IOException {
        String engine = null;
        String mount = null;
        for (String section : new String[] {"kv", "kv-v2", "database"}) {
            for (Iterator<String> it = secrets.path(section).fieldNames(); it.hasNext(); ) {
                String candidate = it.next();
                if (path.startsWith(candidate + "/") && (mount == null || candidate.length() > mount.length())) {
                    engine = section;
                    mount = candidate;
                }
            }
        }
        if (engine == null) {
            error(exchange, 404, "no handler for route \"" + path + "\". route entry not found.");
            return;
        }
        JsonNode entries = secrets.path(engine).path(mount);
        String rest = path.substring(mount.length() + 1);
        switch (engine) {
            case "kv":
                sendData(exchange, entries.get(rest), DEFAULT_TTL_SECONDS);
                break;
            case "kv-v2":
                JsonNode secret = rest.startsWith("data/") ? entries.get(rest.substring(5)) : null;
                ObjectNode data = null;
                if (secret != null) {
                    data = JSON.createObjectNode();
                    data.set("data", secret);
                    data.putObject("metadata").put("version", 1).put("destroyed", false).put("deletion_time", "");
                }
                sendData(exchange, data, 0);
                break;
            default:
                if (!rest.startsWith("static-creds/")) {
                    error(exchange, 404, "");
                    return;
                }
                String role = rest.substring("static-creds/".length());
                JsonNode creds = entries.get(role);
                if (creds == null) {
                    error(exchange, 400, "unknown role: " + role);
                    return;
                }
                sendData(exchange, creds, 0);
        }
    }

    private void sendData(HttpExchange exchange, JsonNode data, int leaseDuration) throws IOException {
        if (data == null) {
            send(exchange, 404, JSON.createObjectNode().set("errors", JSON.createArrayNode()));
            return;
        }
        ObjectNode answer = envelope(leaseDuration);
        answer.set("data", data);
        send(exchange, 200, answer);
    }

    private static ObjectNode envelope(int leaseDuration) {
        return JSON.createObjectNode()
                .put("request_id", UUID.randomUUID().toString())
                .put("lease_id", "")
                .put("renewable", false)
                .put("lease_duration", leaseDuration);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        ObjectNode answer = JSON.createObjectNode();
        if (message.isEmpty()) {
            answer.putArray("errors");
        } else {
            answer.putArray("errors").add(message);
        }
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
