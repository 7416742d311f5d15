// Stand-in for the backend servers the grid, analytics events and receipt verification talk to:
// one small local HTTP server (com.sun.net.httpserver) on 127.0.0.1. The code reaches it only
// through its settings: the stored host list, version code and base URL (FunNetworks).
package com.ixtenix.backend;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Answers:
 * <ul>
 * <li>POST .../rest/talkingFriends/... (the grid): the grid JSON it was given, plus "gts" (the
 * server's time); "generatedUid" is left out once the request already carries that uid.</li>
 * <li>GET .../rest/ads/providers/... (the ad list): "adProviderPriority" and
 * "fullPageAdProviders" of the grid JSON.</li>
 * <li>POST .../rest/data/1/events: takes the events and keeps them.</li>
 * <li>GET of a path given to {@link #setFile} (news images): its bytes.</li>
 * <li>POST .../rest/receipts/v2/users[/subscriptions/status|cancel]: 400 (not verified) unless the
 * purchase id was marked valid with {@link #markReceiptValid}.</li>
 * </ul>
 * {@link #failNext} answers the next requests on a path with an error code instead.
 */
public class BackendServer {

    private final HttpServer server;
    private volatile JsonObject grid = new JsonObject();
    private final Set<String> validReceipts = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelledReceipts = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final java.util.Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    private volatile String lastBody;
    private String failPath;
    private int failCount;
    private int failCode;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that points the code at this server, e.g. http://127.0.0.1:8080. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setGrid(String json) {
        grid = Json.parse(json).asObject();
    }

    /** GET path answers data from now on. */
    public void setFile(String path, byte[] data) {
        files.put(path, data);
    }

    public void markReceiptValid(String purchaseId) {
        validReceipts.add(purchaseId);
    }

    /** The next count requests whose path contains path are answered with code. */
    public synchronized void failNext(String path, int count, int code) {
        failPath = path;
        failCount = count;
        failCode = code;
    }

    /** "METHOD path?query" of every request, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public String getLastBody() {
        return lastBody;
    }

    public List<JsonObject> getEvents() {
        synchronized (events) {
            return new ArrayList<JsonObject>(events);
        }
    }

    private synchronized int takeFailure(String path) {
        if (failCount <= 0 || !path.contains(failPath)) {
            return 0;
        }
        failCount--;
        return failCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        lastBody = body;
        int failure = takeFailure(path);
        if (failure != 0) {
            send(exchange, failure, new JsonObject().add("error", "failure requested"));
        } else if (path.contains("/rest/talkingFriends/")) {
            JsonObject reply = Json.parse(grid.toString()).asObject();
            reply.set("gts", System.currentTimeMillis());
            JsonValue generated = reply.get("generatedUid");
            if (generated != null && generated.isString() && generated.asString().equals(param(query, "uid"))) {
                reply.remove("generatedUid");
            }
            send(exchange, 200, reply);
        } else if (path.contains("/rest/ads/providers/")) {
            JsonObject reply = new JsonObject();
            reply.add("adProviderPriority", arrayOf(grid.get("adProviderPriority")));
            reply.add("fullPageAdProviders", arrayOf(grid.get("fullPageAdProviders")));
            send(exchange, 200, reply);
        } else if (path.endsWith("/rest/data/1/events")) {
            for (JsonValue event : Json.parse(body).asObject().get("events").asArray()) {
                events.add(event.asObject());
            }
            send(exchange, 200, new JsonObject());
        } else if (path.contains("/rest/receipts/v2/users")) {
            receipt(exchange, path, Json.parse(body).asObject());
        } else if (files.containsKey(path)) {
            byte[] data = files.get(path);
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } else {
            send(exchange, 404, new JsonObject().add("error", "not found"));
        }
    }

    private void receipt(HttpExchange exchange, String path, JsonObject purchase) throws IOException {
        String id = purchase.getString("id", "");
        boolean valid = validReceipts.contains(id);
        JsonObject reply = new JsonObject().add("id", id).add("productId", purchase.getString("productId", ""));
        if (path.endsWith("/subscriptions/cancel")) {
            if (valid) {
                cancelledReceipts.add(id);
            }
            reply.add("cancelled", valid);
        } else if (path.endsWith("/subscriptions/status")) {
            reply.add("active", valid && !cancelledReceipts.contains(id));
        } else {
            reply.add("verified", valid);
        }
        send(exchange, valid ? 200 : 400, reply);
    }

    private static JsonArray arrayOf(JsonValue value) {
        if (value == null) {
            return new JsonArray();
        }
        return value.isArray() ? value.asArray() : new JsonArray().add(value);
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JsonObject reply) throws IOException {
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Usage: BackendServer [port] [grid.json] — serves until stopped. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            backend.setGrid(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("Backend stand-in at " + backend.getBaseUrl());
    }
}
