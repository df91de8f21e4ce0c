// Not a stand-in itself: the part the stand-ins (HostStandIn, VaultStandIn, CyberArkStandIn) share, an HTTP
// server on 127.0.0.1 whose handler answers JSON, plus the parsing of query strings and form bodies.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class LoopbackServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Thrown by a handler: answered with its status and JSON body. */
    public static final class Failure extends RuntimeException {
        private final int status;
        private final transient Object body;

        public Failure(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;

    /** Listens on 127.0.0.1:port (0 picks a free one); any other failure is a 500 with internalError's body. */
    public LoopbackServer(int port, String context, Handler handler, Function<Exception, Object> internalError)
            throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(context, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Failure e) {
                reply(exchange, e.status, e.body);
            } catch (IOException | RuntimeException e) {
                reply(exchange, 500, internalError.apply(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Adds the name=value pairs of a query string or form body (URL-decoded) to params; returns params. */
    public static Map<String, List<String>> parseForm(String text, Map<String, List<String>> params) {
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    /** The first value of a parameter, or null. */
    public static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }
}
