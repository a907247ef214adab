// Stand-in for the app's backend API (the real API server can't be had here). A small working server on
// 127.0.0.1 that serves everything from stubs/backend/data.json (path: system property sylazo.backend.data):
// the configuration, the server list and each server's v2ray config. It issues bearer tokens, checks them,
// answers 407 to app versions below the data file's minVersion, records the bodies it receives, and also
// serves the connectivity test URL (/generate_204) and two backup sources for host rotation (/backup/...).
// Start: BackendServer.start(port) from a test, or `java backend.BackendServer` (port: sylazo.backend.port).
// The test URL answers after sylazo.backend.latency.ms (default 0), a network's latency, so a test can see it measured.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final String API = "/api/v1/Luka/";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> recorded = new ConcurrentHashMap<>();

    private BackendServer(JsonObject data, int port) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Loads the data file (sylazo.backend.data, default stubs/backend/data.json) and listens; port 0 = any free port. */
    public static BackendServer start(int port) throws IOException {
        String path = System.getProperty("sylazo.backend.data", "stubs/backend/data.json");
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
        BackendServer server = new BackendServer(data, port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Bodies accepted by a POST endpoint ("get-server", "report-ads", "revenue", "show-ads", ...), in order. */
    public List<String> recorded(String endpoint) {
        List<String> list = recorded.get(endpoint);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Forgets every token issued so far: later API calls with them are answered 401, as after a session ends. */
    public void revokeTokens() {
        tokens.clear();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.getInteger("sylazo.backend.port", 8765));
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (isOutdated(ex.getRequestHeaders().getFirst("User-Agent"))) {
                send(ex, 407, "{\"status\":false,\"message\":\"update required\"}", "application/json");
            } else if (path.equals("/generate_204")) {
                sleep(Long.getLong("sylazo.backend.latency.ms", 0));
                send(ex, 204, null, null);
            } else if (path.equals("/backup/page") && method.equals("GET")) {
                send(ex, 200, backupPage(), "text/html; charset=utf-8");
            } else if (path.equals("/backup/json") && method.equals("GET")) {
                send(ex, 200, backupJson(), "application/json");
            } else if (path.startsWith(API)) {
                api(ex, method, path.substring(API.length()), body);
            } else {
                send(ex, 404, "{\"status\":false,\"message\":\"not found\"}", "application/json");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"status\":false,\"message\":" + gson.toJson(String.valueOf(e.getMessage())) + "}",
                    "application/json");
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String endpoint, String body) throws IOException {
        boolean post = method.equals("POST");
        boolean open = endpoint.equals("get-configuration");
        if (!open && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"status\":false,\"message\":\"unauthorized\"}", "application/json");
            return;
        }
        if (post) {
            recorded.computeIfAbsent(endpoint, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
        }
        if (open && post) {
            send(ex, 200, gson.toJson(configuration()), "application/json");
            return;
        }
        JsonObject server;
        if (endpoint.equals("get-server") && post) {
            send(ex, 200, gson.toJson(vpnConfig(pickServer(body))), "application/json");
        } else if (endpoint.equals("selective-list") && !post) {
            send(ex, 200, gson.toJson(selectiveList()), "application/json");
        } else if (endpoint.startsWith("selective-config/") && !post
                && (server = serverById(endpoint.substring("selective-config/".length()))) != null) {
            send(ex, 200, gson.toJson(vpnConfig(server)), "application/json");
        } else if ((endpoint.equals("report-ads") || endpoint.equals("revenue") || endpoint.equals("show-ads")) && post) {
            send(ex, 200, "{\"status\":true,\"message\":\"ok\"}", "application/json");
        } else {
            send(ex, 404, "{\"status\":false,\"message\":\"not found\"}", "application/json");
        }
    }

    /** The data file's configuration with a fresh token and this server's addresses filled in. */
    private JsonObject configuration() {
        JsonObject config = data.getAsJsonObject("configuration").deepCopy();
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        config.addProperty("token", token);
        // The app reads these as encoded strings holding a JSON array (NativeWrapper hands them through).
        config.addProperty("interactionPoints", gson.toJson(points("interactionPoints")));
        config.addProperty("backupInteractionPoints", gson.toJson(points("backupInteractionPoints")));
        // splashConfig / homeConfig name a server by id in the data file; the app gets its VpnConfig.
        for (String key : new String[] {"splashConfig", "homeConfig"}) {
            JsonElement id = config.get(key);
            if (id != null && id.isJsonPrimitive()) config.add(key, vpnConfig(serverById(id.getAsString())));
        }
        return config;
    }

    /** A list of URLs from the data file, "{base}" replaced by this server's base URL. */
    private JsonArray points(String key) {
        JsonArray out = new JsonArray();
        JsonArray in = data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : in) out.add(e.getAsString().replace("{base}", baseUrl()));
        return out;
    }

    private boolean authorized(String header) {
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7).trim());
    }

    /** True when the User-Agent's versionName (7th field) is below minVersion; no version given = not checked. */
    private boolean isOutdated(String userAgent) {
        if (userAgent == null || !data.has("minVersion")) return false;
        String[] fields = userAgent.split(",", -1);
        if (fields.length < 7 || !fields[6].matches("\\d.*")) return false;
        return compareVersions(fields[6], data.get("minVersion").getAsString()) < 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(leadingNumber(x, i), leadingNumber(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long leadingNumber(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private JsonArray servers() {
        return data.getAsJsonArray("servers");
    }

    /** The server after the request's serverId (wrapping round), else the first one. */
    private JsonObject pickServer(String body) {
        JsonArray servers = servers();
        JsonElement parsed = body.isBlank() ? null : JsonParser.parseString(body);
        JsonElement id = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject().get("serverId") : null;
        if (id != null && !id.isJsonNull()) {
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).getAsJsonObject().get("id").getAsString().equals(id.getAsString())) {
                    return servers.get((i + 1) % servers.size()).getAsJsonObject();
                }
            }
        }
        return servers.get(0).getAsJsonObject();
    }

    private JsonObject serverById(String id) {
        for (JsonElement e : servers()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** VpnConfig: {id, config (the v2ray JSON as a string), country}. */
    private JsonObject vpnConfig(JsonObject server) {
        JsonObject out = new JsonObject();
        out.add("id", server.get("id"));
        out.addProperty("config", gson.toJson(server.get("config")));
        out.add("country", server.get("country"));
        return out;
    }

    private JsonArray selectiveList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : servers()) {
            JsonObject server = e.getAsJsonObject();
            JsonObject country = server.getAsJsonObject("country");
            JsonObject item = new JsonObject();
            item.add("id", server.get("id"));
            item.add("location", country.get("countryName"));
            item.add("persianLocation", country.get("persianLocation"));
            item.add("flag", country.get("flag"));
            item.add("isPremium", server.get("isPremium"));
            out.add(item);
        }
        return out;
    }

    /** BackupUrlsResponse: {"interactionPoints": "<JSON array text>"}. */
    private String backupJson() {
        JsonObject response = new JsonObject();
        response.addProperty("interactionPoints", gson.toJson(points("backupPoints")));
        return gson.toJson(response);
    }

    /** An HTML page whose JSON-LD "description" holds the BackupUrlsResponse JSON as a string. */
    private String backupPage() {
        JsonObject ld = new JsonObject();
        ld.addProperty("@context", "https://schema.org");
        ld.addProperty("@type", "WebPage");
        ld.addProperty("description", backupJson());
        return "<!DOCTYPE html>\n<html><head><title>backup</title>\n"
                + "<script type=\"application/ld+json\">" + gson.toJson(ld) + "</script>\n"
                + "</head><body><p>backup</p></body></html>\n";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int status, String body, String contentType) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
