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

import static standin.LoopbackServer.reply;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import standin.LoopbackServer;
import standin.LoopbackServer.Failure;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues a random token on each AppRole login and keeps it in a concurrent set. Reads are served
 * only to requests that carry one of those tokens, and the engine is chosen by the longest
 * matching mount in a secrets file that is parsed again on every request.
 */
public final class VaultStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final LoopbackServer server;
    private final Path secretsFile;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private VaultStandIn(int port, Path secretsFile) throws IOException {
        this.secretsFile = secretsFile;
        this.server = new LoopbackServer(port, "/v1/", this::route, e -> errors(String.valueOf(e.getMessage())));
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one); close() stops it. */
    public static VaultStandIn start(int port, Path secretsFile) throws IOException {
        return new VaultStandIn(port, secretsFile);
    }

    public int port() {
        return server.port();
    }

    @Override
    public void close() {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: VaultStandIn <port> <secrets.json>");
            System.exit(2);
        }
        VaultStandIn vault = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("action=vault_stand_in_started port=" + vault.port() + " secrets=" + args[1]);
    }

    private void route(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath().substring("/v1/".length());
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        JsonNode secrets = JSON.readTree(secretsFile.toFile());
        String method = exchange.getRequestMethod();
        if (path.startsWith("auth/") && path.endsWith("/login") && path.length() > 11) {
            if (!method.equals("POST")) {
                throw error(405, "unsupported operation");
            }
            login(exchange, secrets.path("auth").get(path.substring(5, path.length() - 6)));
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")))) {
            throw error(403, "permission denied");
        } else if (!method.equals("GET")) {
            throw error(405, "unsupported operation");
        } else {
            // Any issued token may read every path, because no policies are checked here, unlike
            // the real server.
            read(exchange, secrets, path);
        }
    }

    private void login(HttpExchange exchange, JsonNode roles) throws IOException {
        if (roles == null) {
            throw error(403, "permission denied");
        }
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        String roleId = body == null ? null : body.path("role_id").textValue();
        String secretId = body == null ? null : body.path("secret_id").textValue();
        if (roleId == null || secretId == null || !secretId.equals(roles.path(roleId).textValue())) {
            throw error(400, "invalid role or secret ID");
        }
        String token = "hvs." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        reply(exchange, 200, Map.of("auth", Map.of("client_token", token)));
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
            throw error(404, "no handler for route \"" + path + "\". route entry not found.");
        }
        JsonNode entries = secrets.path(engine).path(mount);
        String rest = path.substring(mount.length() + 1);
        switch (engine) {
            case "kv":
                reply(exchange, 200, Map.of("data", found(entries.get(rest))));
                break;
            case "kv-v2":
                JsonNode secret = found(rest.startsWith("data/") ? entries.get(rest.substring(5)) : null);
                // The real engine returns a metadata object next to data, and this response leaves
                // it out.
                reply(exchange, 200, Map.of("data", Map.of("data", secret)));
                break;
            default:
                if (!rest.startsWith("static-creds/")) {
                    throw error(404, "");
                }
                String role = rest.substring("static-creds/".length());
                JsonNode creds = entries.get(role);
                if (creds == null) {
                    throw error(400, "unknown role: " + role);
                }
                // The credentials are passed on exactly as written in the file, without the ttl
                // and rotation fields the real engine adds.
                reply(exchange, 200, Map.of("data", creds));
        }
    }

    private static JsonNode found(JsonNode secret) {
        if (secret == null) {
            throw error(404, "");
        }
        return secret;
    }

    private static Object errors(String message) {
        return Map.of("errors", message.isEmpty() ? List.of() : List.of(message));
    }

    private static Failure error(int status, String message) {
        return new Failure(status, errors(message));
    }
}
