/* Stand-in for the packaging service, which can't be had here: its asset REST API on 127.0.0.1, assets kept in memory. */
package packaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * POST /api/catalogs/{c}/assets, GET and DELETE /api/catalogs/{c}/assets/{a}. Errors answer
 * {"code": status, "message": text}. Started with a user and apiKey, it answers 401 to a request
 * that is not signed with them.
 */
public class PackagingService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<String, ObjectNode>> catalogs = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String user;
    private final String apiKey;

    /** A null user checks no credentials. */
    public PackagingService(int port, Collection<String> catalogIds, String user, String apiKey) throws IOException {
        this.user = user;
        this.apiKey = apiKey;
        for (String catalogId : catalogIds) {
            catalogs.put(catalogId, new ConcurrentHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/catalogs/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // "", "api", "catalogs", catalogId, "assets" and, but for a POST, assetId
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, ObjectNode> assets = path.length < 5 || path.length > 6 || !"assets".equals(path[4])
                ? null : catalogs.get(path[3]);
        if (user != null && !signed(exchange.getRequestHeaders(), exchange.getRequestURI().getPath())) {
            error(exchange, 401, "Not authorized: the request is not signed by " + user);
        } else if (assets == null) {
            error(exchange, 404, "No catalog or resource at " + exchange.getRequestURI().getPath());
        } else if (path.length == 5 && "POST".equals(method)) {
            ObjectNode asset;
            try {
                asset = MAPPER.readValue(exchange.getRequestBody(), ObjectNode.class);
            } catch (IOException e) {
                error(exchange, 400, "Malformed asset: " + e.getMessage());
                return;
            }
            if (!asset.hasNonNull("id")) {
                asset.put("id", UUID.randomUUID().toString());
            }
            String id = asset.get("id").asText();
            if (assets.putIfAbsent(id, asset) != null) {
                error(exchange, 409, "Asset " + id + " already exists in catalog " + path[3]);
            } else {
                reply(exchange, 201, asset);
            }
        } else if (path.length == 6 && "GET".equals(method)) {
            ObjectNode asset = assets.get(path[5]);
            if (asset == null) {
                error(exchange, 404, "Asset " + path[5] + " not found in catalog " + path[3]);
            } else {
                reply(exchange, 200, asset);
            }
        } else if (path.length == 6 && "DELETE".equals(method)) {
            if (assets.remove(path[5]) == null) {
                error(exchange, 404, "Asset " + path[5] + " not found in catalog " + path[3]);
            } else {
                reply(exchange, 204, null);
            }
        } else {
            error(exchange, 405, method + " is not allowed here");
        }
    }

    /** X-Auth-Key must be md5Hex(apiKey + md5Hex(path + user + apiKey + expires)), and not expired. */
    private boolean signed(Headers headers, String path) {
        String expires = headers.getFirst("X-Auth-Expires");
        try {
            return user.equals(headers.getFirst("X-Auth-User")) && Long.parseLong(expires) >= System.currentTimeMillis()
                    && DigestUtils.md5Hex(apiKey + DigestUtils.md5Hex(path + user + apiKey + expires))
                            .equals(headers.getFirst("X-Auth-Key"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        reply(exchange, code, MAPPER.createObjectNode().put("code", code).put("message", message));
    }

    private void reply(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = MAPPER.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Arguments: port, comma-separated catalog ids, and optionally user and apiKey. */
    public static void main(String[] args) throws IOException {
        PackagingService service = new PackagingService(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")),
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Packaging service stand-in on 127.0.0.1:" + service.getPort() + ", catalogs " + args[1]);
    }
}
