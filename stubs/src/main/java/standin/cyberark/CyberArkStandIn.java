/*
 * Stand-in for CyberArk's Central Credential Provider web service (AIMWebService), only the call the project's
 * CyberArk strategy makes: GET /AIMWebService/api/Accounts?AppID=..&Safe=..&Object=.. answering the account's
 * password in "Content". Accounts come from a JSON file, read again on every request:
 *   {"applications": {"<AppID>": ["<Safe>", ...]},
 *    "safes": {"<Safe>": {"<Object>": {"username": "<user>", "password": "<password>", "address": "<host>"}}}}
 * An application reads only the safes listed for it. Listens on 127.0.0.1 only, plain HTTP.
 * Start: java standin.cyberark.CyberArkStandIn <port> <accounts.json>, or CyberArkStandIn.start(port, file).
 */
package standin.cyberark;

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
import java.util.HashMap;
import java.util.Map;

public final class CyberArkStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Path accountsFile;

    private CyberArkStandIn(int port, Path accountsFile) throws IOException {
        this.accountsFile = accountsFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/AIMWebService/api/Accounts", this::handle);
        this.server.start();
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one); close() stops it. */
    public static CyberArkStandIn start(int port, Path accountsFile) throws IOException {
        return new CyberArkStandIn(port, accountsFile);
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
            System.err.println("usage: CyberArkStandIn <port> <accounts.json>");
            System.exit(2);
        }
        CyberArkStandIn cyberArk = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("action=cyberark_stand_in_started port=" + cyberArk.port() + " accounts=" + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (IOException | RuntimeException e) {
            error(exchange, 500, "APPAP133E", "Internal error: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/AIMWebService/api/Accounts")) {
            error(exchange, 404, "AIMWS031E", "Invalid request. The resource was not found.");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String appId = query.get("AppID");
        String safe = query.get("Safe");
        String object = query.get("Object");
        if (appId == null || appId.isEmpty()) {
            error(exchange, 400, "AIMWS030E", "Invalid request. The AppID parameter is required");
            return;
        }
        JsonNode file = JSON.readTree(accountsFile.toFile());
        JsonNode safes = file.path("applications").get(appId);
        if (safes == null) {
            error(exchange, 403, "APPAP306E", "Failed to verify application authentication data: Application ["
                    + appId + "] is not defined");
            return;
        }
        boolean member = false;
        for (JsonNode allowed : safes) {
            member |= allowed.asText().equals(safe);
        }
        JsonNode account = member && object != null ? file.path("safes").path(safe).get(object) : null;
        if (account == null) {
            error(exchange, 404, "APPAP004E", "Password object matching query [Safe=" + safe + ";Object=" + object
                    + "] was not found (Diagnostic Info: 5)");
            return;
        }
        ObjectNode body = JSON.createObjectNode()
                .put("Content", account.path("password").asText())
                .put("UserName", account.path("username").asText())
                .put("Address", account.path("address").asText())
                .put("Safe", safe)
                .put("Folder", "Root")
                .put("Name", object)
                .put("PasswordChangeInProcess", "False");
        send(exchange, 200, body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, JSON.createObjectNode().put("ErrorCode", code).put("ErrorMsg", message));
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
