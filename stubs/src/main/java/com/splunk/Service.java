// Stand-in for the host's client SDK class com.splunk.Service: a connection to the host's REST API
// (base URL, session token, default namespace) sending real HTTP requests. Wire format with the
// host stand-in: form-encoded request arguments; entities answered as JSON
// {"entry":[{"name":…,"path":…,"content":{…}}]}; errors as {"messages":[{"type":"ERROR","text":…}]}.
package com.splunk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Service {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final String scheme;
    private final String host;
    private final int port;
    private final String token;
    private final String owner;
    private final String app;
    private HttpClient client;

    public Service(Args args) {
        this.scheme = (String) args.getOrDefault("scheme", "https");
        this.host = (String) args.getOrDefault("host", "localhost");
        // With no port given, -1 makes getUrl leave the port out, so https goes to 443; the SDK
        // defaults to port 8089.
        this.port = ((Number) args.getOrDefault("port", -1)).intValue();
        this.token = (String) args.get("token");
        this.owner = (String) args.get("owner");
        this.app = (String) args.get("app");
    }

    /** An absolute path stays as it is; otherwise /servicesNS/{owner}/{app}/path, each part from namespace or the default. */
    public String fullpath(String path, Args namespace) {
        if (path.startsWith("/")) {
            return path;
        }
        // A sharing key in the namespace is ignored here; the SDK uses it to set the owner to
        // nobody, and the app to system for system sharing.
        Map<String, Object> ns = namespace == null ? Map.of() : namespace;
        Object nsOwner = ns.getOrDefault("owner", owner);
        Object nsApp = ns.getOrDefault("app", app);
        if (nsOwner == null && nsApp == null) {
            return "/services/" + path;
        }
        return "/servicesNS/" + (nsOwner == null ? "-" : nsOwner) + "/" + (nsApp == null ? "-" : nsApp) + "/" + path;
    }

    public String getOwner() {
        return owner;
    }

    public String getHost() {
        return host;
    }

    public String getUrl(String path) {
        return scheme + "://" + host + (port == -1 ? "" : ":" + port) + path;
    }

    public Entity getInfo() {
        return new Entity(this, fullpath("server/info", null));
    }

    public EntityCollection<Role> getRoles() {
        return new EntityCollection<>(this, fullpath("authorization/roles", null), Role.class, null);
    }

    /** The v2 export endpoint is used from host version 9 on. */
    public boolean enableV2SearchApi() {
        Object version = getInfo().get("version");
        // Only the major number counts here, so 9.0.0 already gives true; the SDK requires at
        // least 9.0.2, or 9.0.2209 on cloud instances.
        return version != null && Integer.parseInt(version.toString().split("\\.")[0]) >= 9;
    }

    public ResponseMessage get(String path) {
        return get(path, null);
    }

    ResponseMessage get(String path, Map<String, Object> args) {
        String query = args == null || args.isEmpty() ? "" : "?" + form(args);
        return send(path + query, new RequestMessage("GET"));
    }

    public ResponseMessage post(String path, Map<String, Object> args) {
        RequestMessage request = new RequestMessage("POST");
        request.getHeader().put("Content-Type", "application/x-www-form-urlencoded");
        request.setContent(form(args));
        return send(path, request);
    }

    public ResponseMessage delete(String path) {
        return send(path, new RequestMessage("DELETE"));
    }

    public ResponseMessage send(String path, RequestMessage request) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getUrl(path)));
        if (token != null) {
            builder.header("Authorization", token);
        }
        request.getHeader().forEach(builder::header);
        Object content = request.getContent();
        builder.method(request.getMethod(), content == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(content.toString()));
        try {
            HttpResponse<InputStream> response = client().send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() >= 400) {
                String body;
                try (InputStream in = response.body()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                throw new HttpException(response.statusCode(), hostMessage(body));
            }
            return new ResponseMessage(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The entries of an entity answer, each {name, path, content}. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> readEntries(ResponseMessage response) {
        try (InputStream in = response.getContent()) {
            // Entity answers are read as JSON here; the SDK reads Atom XML answers.
            Map<String, Object> body = MAPPER.readValue(in, Map.class);
            return (List<Map<String, Object>>) body.get("entry");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String hostMessage(String body) {
        try {
            JsonNode text = MAPPER.readTree(body).path("messages").path(0).path("text");
            return text.isMissingNode() ? body : text.asText();
        } catch (IOException e) {
            return body;
        }
    }

    /** Form encoding: null values are left out, lists and arrays give one parameter per element. */
    private static String form(Map<String, Object> args) {
        List<String> pairs = new ArrayList<>();
        args.forEach((key, value) -> {
            if (value == null) {
                return;
            }
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            for (Object v : values) {
                if (v != null) {
                    pairs.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
                }
            }
        });
        return String.join("&", pairs);
    }

    private synchronized HttpClient client() {
        if (client == null) {
            // Always its own TLS context: a client built without one takes SSLContext.getDefault(), which
            // would fix the JVM's default context before the app points the trust store at its keystore.
            try {
                SSLContext context = SSLContext.getInstance(HttpService.sslProtocolName());
                context.init(null, null, null);
                client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(context).build();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return client;
    }
}
