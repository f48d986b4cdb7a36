// Local stand-in for the ad backend and Singular's link shortener (a plain stand-in: ad services).
//   GET  /ads                  the ad list (FetchAdsWorker's https://ads-backend.example/ads): ads.json of the
//                              data folder (stubs/servers/ads-data/, or setAdListJson), where each entry's
//                              "file" becomes its url <base>/assets/<file>, "{base}" in any text becomes the
//                              server's base URL, and a playable gets the SHA-256 of its file and a lease of
//                              one day (unless the entry sets them). Each request's query is kept.
//   GET  /assets/<file>        the asset files of the data folder, as bytes.
//   POST /events               the event reports (AdEventReportWorker's https://reporting.adsdk.example/ads):
//                              each JSON body is kept and answered {"status":"ok"}.
//   GET  /vt/<anything>        view-through pings: kept, answered 204.
//   POST /api/v1/shorten_link  Singular's link shortener: body {"long_link":"..."} answers
//                              {"short_link":"<base>/s/<n>"}; GET /s/<n> redirects (302) to the long link.
// failNext(pathPrefix, status, count) makes the next count requests under a path answer that status;
// delayNext(pathPrefix, ms) holds the next request under a path that long before answering.
// Point the SDK at it with DonkeyAdSdk.setAdListUrl(server.adListUrl()) and setEventUrl(server.eventUrl()).
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer {

    public static final String DATA_DIR = "stubs/servers/ads-data";

    private final HttpServer server;
    private final Path dataDir;
    private volatile String adListJson;
    private final List<Map<String, String>> fetches = new CopyOnWriteArrayList<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final List<String> viewThroughs = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> assetRequests = new ConcurrentHashMap<>();
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private final Map<String, int[]> failures = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();

    private AdServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start() throws IOException {
        return start(Paths.get(DATA_DIR));
    }

    public static AdServer start(Path dataDir) throws IOException {
        return new AdServer(dataDir);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String adListUrl() {
        return baseUrl() + "/ads";
    }

    public String eventUrl() {
        return baseUrl() + "/events";
    }

    public void stop() {
        server.stop(0);
    }

    /** Replaces ads.json of the data folder with this ad list (same format). */
    public void setAdListJson(String json) {
        adListJson = json;
    }

    public void failNext(String pathPrefix, int status, int count) {
        failures.put(pathPrefix, new int[]{status, count});
    }

    public void delayNext(String pathPrefix, long millis) {
        delays.put(pathPrefix, millis);
    }

    /** The query of each ad-list request, in order. */
    public List<Map<String, String>> fetches() {
        return new ArrayList<>(fetches);
    }

    /** Every event body received, in order. */
    public List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public List<JsonObject> events(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject event : events) {
            if (event.has("type") && type.equals(event.get("type").getAsString())) out.add(event);
        }
        return out;
    }

    public int assetRequests(String file) {
        AtomicInteger count = assetRequests.get(file);
        return count == null ? 0 : count.get();
    }

    public List<String> viewThroughs() {
        return new ArrayList<>(viewThroughs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            for (String prefix : delays.keySet()) {
                Long millis = path.startsWith(prefix) ? delays.remove(prefix) : null;
                if (millis != null) Thread.sleep(millis);
            }
            for (Map.Entry<String, int[]> failure : failures.entrySet()) {
                int[] spec = failure.getValue();
                if (path.startsWith(failure.getKey()) && spec[1] > 0) {
                    spec[1]--;
                    send(exchange, spec[0], "text/plain", ("failing on purpose: " + spec[0]).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if ("GET".equals(method) && path.equals("/ads")) {
                fetches.add(query(exchange.getRequestURI().getRawQuery()));
                send(exchange, 200, "application/json", adList().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/assets/")) {
                String file = path.substring("/assets/".length());
                Path target = dataDir.resolve(file).normalize();
                if (file.contains("/") || !target.startsWith(dataDir.normalize()) || !Files.isRegularFile(target)) {
                    send(exchange, 404, "text/plain", "no such asset".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                assetRequests.computeIfAbsent(file, k -> new AtomicInteger()).incrementAndGet();
                send(exchange, 200, contentType(file), Files.readAllBytes(target));
            } else if ("POST".equals(method) && path.equals("/events")) {
                JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) {
                    send(exchange, 400, "application/json", "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                events.add(parsed.getAsJsonObject());
                send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/vt/")) {
                viewThroughs.add(exchange.getRequestURI().toString());
                send(exchange, 204, "text/plain", new byte[0]);
            } else if ("POST".equals(method) && path.equals("/api/v1/shorten_link")) {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!request.has("long_link") || request.get("long_link").getAsString().isEmpty()) {
                    send(exchange, 400, "application/json", "{\"error\":\"long_link missing\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String key = String.valueOf(shortLinks.size() + 1);
                shortLinks.put(key, request.get("long_link").getAsString());
                JsonObject reply = new JsonObject();
                reply.addProperty("short_link", baseUrl() + "/s/" + key);
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/s/") && shortLinks.containsKey(path.substring(3))) {
                exchange.getResponseHeaders().set("Location", shortLinks.get(path.substring(3)));
                send(exchange, 302, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    // The ad list with its entries' files turned into URLs (and playables given hash and lease).
    private String adList() throws IOException {
        String json = adListJson;
        if (json == null) json = new String(Files.readAllBytes(dataDir.resolve("ads.json")), StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(json.replace("{base}", baseUrl())).getAsJsonObject();
        JsonArray list = root.has("adList") ? root.getAsJsonArray("adList") : new JsonArray();
        for (JsonElement element : list) {
            JsonObject ad = element.getAsJsonObject();
            if (!ad.has("file")) continue;
            String file = ad.remove("file").getAsString();
            ad.addProperty("url", baseUrl() + "/assets/" + file);
            if ("playable".equalsIgnoreCase(ad.has("type") ? ad.get("type").getAsString() : "")) {
                if (!ad.has("contentSha256")) ad.addProperty("contentSha256", sha256(dataDir.resolve(file)));
                if (!ad.has("playableValidUntil")) {
                    ad.add("playableValidUntil", new JsonPrimitive(System.currentTimeMillis() + 24L * 3600L * 1000L));
                }
            }
        }
        return root.toString();
    }

    private static String sha256(Path file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null) return out;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String contentType(String file) {
        String lower = file.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
