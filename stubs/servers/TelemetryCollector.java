// Local stand-in for the telemetry collector that DonkeyTelemetry / TelemetryUploadWorker post to
// (contract: shared/notes/area-rating-telemetry.md §4, E2). Four POST endpoints, each taking one
// JSON envelope and keeping it:
//   /logEvent  {app, os, uid, ..., events:[{event,time,details,logsession,logsequence}]}
//   /logAds    {app, os, uid, ..., ads:[{valuemicros,currency,precision,utc_timestamp_millis,adunitid,network}]}
//   /logClient {type:"debugnew", app, log:"<line>\n...", logseq, loguid, ...}
//   /logUi     {type:"ui", app, os, ..., actions:[{seq,t,prev,type,...}]}
// A kept envelope is answered {"success":true,"received":<items in it>,"total":<items kept for that
// path>}; a body that is not a JSON object, has no "app" or lacks its list (or "log" text) gets 400
// {"success":false,"reason":...}. failNext() makes the next requests answer a status instead.
// Point the SDK at it with DonkeyTelemetry.setBaseUrl(collector.baseUrl()).
package servers;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TelemetryCollector {

    /** Endpoint path -> the envelope member that holds its items. */
    private static final Map<String, String> ITEMS = new LinkedHashMap<>();

    static {
        ITEMS.put("/logEvent", "events");
        ITEMS.put("/logAds", "ads");
        ITEMS.put("/logClient", "log");
        ITEMS.put("/logUi", "actions");
    }

    private final HttpServer server;
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    private final Map<String, Integer> itemCounts = new LinkedHashMap<>();
    private final List<String> userAgents = new ArrayList<>();
    private int failStatus;
    private int failCount;

    private TelemetryCollector(HttpServer server) {
        this.server = server;
        for (String path : ITEMS.keySet()) {
            received.put(path, new ArrayList<>());
            itemCounts.put(path, 0);
            server.createContext(path, this::handle);
        }
    }

    public static TelemetryCollector start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TelemetryCollector collector = new TelemetryCollector(server);
        server.start();
        return collector;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next {@code count} requests answer {@code status} and are not kept. */
    public synchronized void failNext(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    /** Envelopes kept for one path (e.g. "/logEvent"), oldest first. */
    public synchronized List<JsonObject> envelopes(String path) {
        return new ArrayList<>(received.get(path));
    }

    /** The items of every envelope kept for /logEvent, oldest first. */
    public synchronized List<JsonObject> events() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject envelope : received.get("/logEvent")) {
            for (JsonElement e : envelope.getAsJsonArray("events")) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** User-Agent header of every request, kept or not. */
    public synchronized List<String> userAgents() {
        return new ArrayList<>(userAgents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getHttpContext().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, rejection("not found"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject answer;
            int status;
            synchronized (this) {
                userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                if (failCount > 0) {
                    failCount--;
                    status = failStatus;
                    answer = rejection("failing on request");
                } else {
                    String reason = null;
                    JsonObject envelope = null;
                    try {
                        JsonElement parsed = JsonParser.parseString(body);
                        envelope = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
                    } catch (RuntimeException e) {
                        reason = "body is not JSON";
                    }
                    if (reason == null) reason = check(path, envelope);
                    if (reason != null) {
                        status = 400;
                        answer = rejection(reason);
                    } else {
                        int items = itemsIn(path, envelope);
                        received.get(path).add(envelope);
                        itemCounts.put(path, itemCounts.get(path) + items);
                        status = 200;
                        answer = new JsonObject();
                        answer.addProperty("success", true);
                        answer.addProperty("received", items);
                        answer.addProperty("total", itemCounts.get(path));
                    }
                }
            }
            reply(exchange, status, answer);
        } finally {
            exchange.close();
        }
    }

    private static String check(String path, JsonObject envelope) {
        if (envelope == null) return "body is not a JSON object";
        String app = str(envelope, "app");
        if (app == null || app.isEmpty()) return "missing app";
        String member = ITEMS.get(path);
        JsonElement items = envelope.get(member);
        if ("/logClient".equals(path)) {
            if (!"debugnew".equals(str(envelope, "type"))) return "type must be debugnew";
            return items != null && items.isJsonPrimitive() ? null : "missing log";
        }
        if ("/logUi".equals(path) && !"ui".equals(str(envelope, "type"))) return "type must be ui";
        return items != null && items.isJsonArray() && items.getAsJsonArray().size() > 0 ? null : "missing " + member;
    }

    private static int itemsIn(String path, JsonObject envelope) {
        if ("/logClient".equals(path)) {
            String log = envelope.get("log").getAsString();
            int lines = 0;
            for (int i = 0; i < log.length(); i++) if (log.charAt(i) == '\n') lines++;
            return lines;
        }
        return envelope.getAsJsonArray(ITEMS.get(path)).size();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject rejection(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("reason", reason);
        return o;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
