/*
 * Stand-in for CyberArk's Central Credential Provider web service (AIMWebService), only the call the project's
 * CyberArk strategy makes: GET /AIMWebService/api/Accounts?AppID=..&Safe=..&Object=.. answering the account's
 * password in "Content". Accounts come from a JSON file, read again on every request:
 *   {"applications": {"<AppID>": ["<Safe>", ...]},
 *    "safes": {"<Safe>": {"<Object>": {"password": "<password>"}}}}
 * An application reads only the safes listed for it. Listens on 127.0.0.1 only, plain HTTP.
 * Start: java standin.cyberark.CyberArkStandIn <port> <accounts.json>, or CyberArkStandIn.start(port, file).
 */
package standin.cyberark;

import static standin.LoopbackServer.param;
import static standin.LoopbackServer.parseForm;
import static standin.LoopbackServer.reply;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import standin.LoopbackServer;
import standin.LoopbackServer.Failure;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CyberArkStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final LoopbackServer server;
    private final Path accountsFile;

    private CyberArkStandIn(int port, Path accountsFile) throws IOException {
        this.accountsFile = accountsFile;
        this.server = new LoopbackServer(port, "/AIMWebService/api/Accounts", this::answer,
                e -> errorBody("APPAP133E", "Internal error: " + e.getMessage()));
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one); close() stops it. */
    public static CyberArkStandIn start(int port, Path accountsFile) throws IOException {
        return new CyberArkStandIn(port, accountsFile);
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
            System.err.println("usage: CyberArkStandIn <port> <accounts.json>");
            System.exit(2);
        }
        CyberArkStandIn cyberArk = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("action=cyberark_stand_in_started port=" + cyberArk.port() + " accounts=" + args[1]);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/AIMWebService/api/Accounts")) {
            throw error(404, "AIMWS031E", "Invalid request. The resource was not found.");
        }
        Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery(), new HashMap<>());
        String appId = param(query, "AppID");
        String safe = param(query, "Safe");
        String object = param(query, "Object");
        if (appId == null || appId.isEmpty()) {
            throw error(400, "AIMWS030E", "Invalid request. The AppID parameter is required");
        }
        JsonNode file = JSON.readTree(accountsFile.toFile());
        JsonNode safes = file.path("applications").get(appId);
        if (safes == null) {
            throw error(403, "APPAP306E", "Failed to verify application authentication data: Application ["
                    + appId + "] is not defined");
        }
        boolean member = false;
        for (JsonNode allowed : safes) {
            member |= allowed.asText().equals(safe);
        }
        JsonNode account = member && object != null ? file.path("safes").path(safe).get(object) : null;
        if (account == null) {
            throw error(404, "APPAP004E", "Password object matching query [Safe=" + safe + ";Object=" + object
                    + "] was not found (Diagnostic Info: 5)");
        }
        reply(exchange, 200, Map.of("Content", account.path("password").asText()));
    }

    private static Map<String, String> errorBody(String code, String message) {
        return Map.of("ErrorCode", code, "ErrorMsg", message);
    }

    private static Failure error(int status, String code, String message) {
        return new Failure(status, errorBody(code, message));
    }
}
