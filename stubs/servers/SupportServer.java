// Local stand-in for the support backend (SupportNetworkClient's https://support.example/sdk/support):
// one POST endpoint whose JSON body's "type" picks the operation (contract: shared/notes/area-support.md §4).
//   faq-sections / faq-article / faq-search: FAQ sections and articles from a data file
//     (stubs/servers/support-data/faq.json, keyed by language, English when the language is missing).
//   create-ticket / add-message / list-my-tickets / get-ticket: tickets and messages kept in memory per
//     userId; an attachment (base64) is stored and served back by URL at GET /attachments/<id>.
//   unread-count / mark-read: unread = agent messages after the user's last read.
//   register-push / unregister-push: push tokens per user. rating-event: stored as sent.
// A request without "apitoken" or "clientToken" gets "missing apitoken"; rejections answer
// {"success":false,"reason":...}. addAgentReply() adds an agent message (and records the support push
// that would go to the user's registered tokens); failNext() makes the next requests answer a status.
// Point the SDK at it with SupportSDK.setBaseUrl(server.baseUrl()).
package servers;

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SupportServer {

    public static final String DATA_FILE = "stubs/servers/support-data/faq.json";
    private static final String PATH = "/sdk/support";
    private static final String ATTACHMENTS = "/attachments/";

    private static final class Message {
        long id;
        String origin;
        String authorName;
        String body;
        long attachmentId;
        String attachmentMime;
        long createdAt;
    }

    private static final class Ticket {
        long ticketId;
        String userId;
        String title;
        String state = "new";
        long createdAt;
        long updatedAt;
        long lastReadMessageId;
        final List<Message> messages = new ArrayList<>();
    }

    private static final class Attachment {
        final byte[] bytes;
        final String mime;

        Attachment(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    private final HttpServer server;
    private final JsonObject faq;
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    private final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, List<String>> pushTokens = new LinkedHashMap<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final List<JsonObject> ratingEvents = new ArrayList<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private long nextId = 1;
    private int failStatus;
    private int failCount;

    private SupportServer(HttpServer server, JsonObject faq) {
        this.server = server;
        this.faq = faq;
    }

    /** Serves the FAQ of DATA_FILE (relative to the working directory, the project root). */
    public static SupportServer start() throws IOException {
        return start(Paths.get(DATA_FILE));
    }

    public static SupportServer start(Path faqFile) throws IOException {
        String text = new String(Files.readAllBytes(faqFile), StandardCharsets.UTF_8);
        JsonObject faq = JsonParser.parseString(text).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        SupportServer support = new SupportServer(http, faq);
        http.createContext("/", support::handle);
        http.start();
        return support;
    }

    /** The endpoint URL to hand to SupportSDK.setBaseUrl. */
    public String baseUrl() {
        return root() + PATH;
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- for tests and the start command --------------------------------------------------------

    /** Adds an agent message to a ticket; returns the support push payload sent to the user's tokens. */
    public synchronized String addAgentReply(long ticketId, String authorName, String body) {
        Ticket t = tickets.get(ticketId);
        if (t == null) throw new IllegalArgumentException("no ticket " + ticketId);
        Message m = addMessage(t, "agent", authorName, body, 0, null);
        t.state = "agent-replied";
        JsonObject message = new JsonObject();
        message.addProperty("type", "support-reply");
        message.addProperty("ticketId", ticketId);
        List<String> tokens = pushTokens.get(t.userId);
        if (tokens != null) {
            for (String token : tokens) {
                JsonObject push = new JsonObject();
                push.addProperty("pushToken", token);
                push.addProperty("message", message.toString());
                push.addProperty("messageId", m.id);
                pushes.add(push);
            }
        }
        return message.toString();
    }

    /** Sets a ticket's state, e.g. "resolved" to close it. */
    public synchronized void setTicketState(long ticketId, String state) {
        tickets.get(ticketId).state = state;
    }

    /** The next {@code count} requests to the endpoint answer {@code status} with an empty body. */
    public synchronized void failNext(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    /** Bodies of all endpoint requests received, oldest first. */
    public synchronized List<JsonObject> requests() {
        return new ArrayList<>(requests);
    }

    /** Bodies of the requests of one type, oldest first. */
    public synchronized List<JsonObject> requests(String type) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject r : requests) {
            if (type.equals(str(r, "type"))) result.add(r);
        }
        return result;
    }

    public synchronized List<String> pushTokens(String userId) {
        List<String> tokens = pushTokens.get(userId);
        return tokens != null ? new ArrayList<>(tokens) : new ArrayList<>();
    }

    /** Pushes recorded by addAgentReply: {pushToken, message, messageId}. */
    public synchronized List<JsonObject> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized List<JsonObject> ratingEvents() {
        return new ArrayList<>(ratingEvents);
    }

    /** Ticket ids of a user, newest first. */
    public synchronized List<Long> ticketIds(String userId) {
        List<Long> ids = new ArrayList<>();
        for (Ticket t : userTickets(userId)) ids.add(t.ticketId);
        return ids;
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(ATTACHMENTS)) {
                serveAttachment(exchange, path.substring(ATTACHMENTS.length()));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(path)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            JsonObject reply;
            synchronized (this) {
                if (failCount > 0) {
                    failCount--;
                    status = failStatus;
                    reply = null;
                } else {
                    status = 200;
                    reply = answer(body);
                }
            }
            if (reply == null) {
                send(exchange, status, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveAttachment(HttpExchange exchange, String id) throws IOException {
        Attachment a;
        synchronized (this) {
            try {
                a = attachments.get(Long.parseLong(id));
            } catch (NumberFormatException e) {
                a = null;
            }
        }
        if (a == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, a.mime, a.bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- operations ----------------------------------------------------------------------------------

    private JsonObject answer(String body) {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return reject("invalid request body");
        }
        requests.add(req);
        if (str(req, "apitoken") == null || str(req, "clientToken") == null) return reject("missing apitoken");
        String type = str(req, "type");
        if (type == null) return reject("missing type");
        switch (type) {
            case "faq-sections": return faqSections(req);
            case "faq-article": return faqArticle(req);
            case "faq-search": return faqSearch(req);
            case "list-my-tickets": return listMyTickets(req);
            case "get-ticket": return getTicket(req);
            case "create-ticket": return createTicket(req);
            case "add-message": return addMessage(req);
            case "unread-count": return unreadCount(req);
            case "mark-read": return markRead(req);
            case "register-push": return registerPush(req);
            case "unregister-push": return unregisterPush(req);
            case "rating-event": return ratingEvent(req);
            default: return reject("invalid type " + type);
        }
    }

    private JsonArray sections(JsonObject req) {
        String language = str(req, "language");
        JsonObject lang = language != null && faq.has(language) ? faq.getAsJsonObject(language) : faq.getAsJsonObject("en");
        return lang.getAsJsonArray("sections");
    }

    private JsonObject faqSections(JsonObject req) {
        JsonObject ok = ok();
        ok.add("sections", sections(req));
        return ok;
    }

    private JsonObject faqArticle(JsonObject req) {
        long id = num(req, "articleId");
        for (JsonElement s : sections(req)) {
            for (JsonElement a : s.getAsJsonObject().getAsJsonArray("articles")) {
                if (a.getAsJsonObject().get("articleId").getAsLong() == id) {
                    JsonObject ok = ok();
                    ok.add("article", a);
                    return ok;
                }
            }
        }
        return reject("article not found");
    }

    private JsonObject faqSearch(JsonObject req) {
        String term = str(req, "term");
        if (term == null || term.trim().isEmpty()) return reject("missing term");
        String needle = term.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonElement s : sections(req)) {
            for (JsonElement a : s.getAsJsonObject().getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject();
                String text = (str(article, "title") + " " + str(article, "body")).replaceAll("<[^>]*>", " ");
                if (text.toLowerCase(Locale.ROOT).contains(needle)) results.add(article);
            }
        }
        JsonObject ok = ok();
        ok.add("results", results);
        return ok;
    }

    private JsonObject listMyTickets(JsonObject req) {
        String userId = str(req, "userId");
        if (userId == null) return reject("missing userId");
        JsonArray list = new JsonArray();
        for (Ticket t : userTickets(userId)) list.add(ticketJson(t, false));
        JsonObject ok = ok();
        ok.add("tickets", list);
        return ok;
    }

    private JsonObject getTicket(JsonObject req) {
        Ticket t = ownTicket(req);
        if (t == null) return reject("ticket not found");
        JsonObject ok = ok();
        ok.add("ticket", ticketJson(t, true));
        return ok;
    }

    private JsonObject createTicket(JsonObject req) {
        String userId = str(req, "userId");
        String message = str(req, "message");
        if (userId == null) return reject("missing userId");
        if (message == null || message.trim().isEmpty()) return reject("missing message");
        Ticket t = new Ticket();
        t.ticketId = nextId++;
        t.userId = userId;
        String firstLine = message.trim().split("\n", 2)[0];
        t.title = firstLine.length() > 60 ? firstLine.substring(0, 60) : firstLine;
        t.createdAt = System.currentTimeMillis();
        JsonObject error = addUserMessage(t, req, message);
        if (error != null) return error;
        tickets.put(t.ticketId, t);
        JsonObject ok = ok();
        ok.addProperty("ticketId", t.ticketId);
        return ok;
    }

    private JsonObject addMessage(JsonObject req) {
        Ticket t = ownTicket(req);
        if (t == null) return reject("ticket not found");
        if ("resolved".equals(t.state) || "rejected".equals(t.state)) return reject("Ticket is closed");
        String message = str(req, "message");
        if (message == null || message.trim().isEmpty()) return reject("missing message");
        JsonObject error = addUserMessage(t, req, message);
        if (error != null) return error;
        t.state = "waiting-for-agent";
        return ok();
    }

    /** Adds the request's message and attachment; a rejection when the attachment is unreadable. */
    private JsonObject addUserMessage(Ticket t, JsonObject req, String message) {
        String base64 = str(req, "attachmentBase64");
        String mime = str(req, "attachmentMime");
        long attachmentId = 0;
        if (base64 != null) {
            if (!"image/jpeg".equals(mime) && !"image/png".equals(mime) && !"application/pdf".equals(mime)) {
                return reject("invalid attachmentMime");
            }
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                return reject("invalid attachmentBase64");
            }
            attachmentId = nextId++;
            attachments.put(attachmentId, new Attachment(bytes, mime));
        }
        addMessage(t, "user", str(req, "userName"), message, attachmentId, mime);
        return null;
    }

    private Message addMessage(Ticket t, String origin, String author, String body, long attachmentId, String mime) {
        Message m = new Message();
        m.id = nextId++;
        m.origin = origin;
        m.authorName = author;
        m.body = body;
        m.attachmentId = attachmentId;
        m.attachmentMime = attachmentId != 0 ? mime : null;
        m.createdAt = Math.max(System.currentTimeMillis(), t.updatedAt + 1);
        t.messages.add(m);
        t.updatedAt = m.createdAt;
        // The user has read everything up to their own message.
        if ("user".equals(origin)) t.lastReadMessageId = m.id;
        return m;
    }

    private JsonObject unreadCount(JsonObject req) {
        String userId = str(req, "userId");
        if (userId == null) return reject("missing userId");
        int unread = 0;
        for (Ticket t : userTickets(userId)) unread += unread(t);
        JsonObject ok = ok();
        ok.addProperty("unread", unread);
        return ok;
    }

    private JsonObject markRead(JsonObject req) {
        Ticket t = ownTicket(req);
        if (t == null) return reject("ticket not found");
        if (!t.messages.isEmpty()) t.lastReadMessageId = t.messages.get(t.messages.size() - 1).id;
        return ok();
    }

    private JsonObject registerPush(JsonObject req) {
        String userId = str(req, "userId");
        String token = str(req, "pushToken");
        if (userId == null || token == null) return reject("missing userId or pushToken");
        List<String> tokens = pushTokens.computeIfAbsent(userId, k -> new ArrayList<>());
        if (!tokens.contains(token)) tokens.add(token);
        return ok();
    }

    private JsonObject unregisterPush(JsonObject req) {
        String userId = str(req, "userId");
        String token = str(req, "pushToken");
        if (userId == null || token == null) return reject("missing userId or pushToken");
        List<String> tokens = pushTokens.get(userId);
        if (tokens != null) tokens.remove(token);
        return ok();
    }

    private JsonObject ratingEvent(JsonObject req) {
        if (str(req, "userId") == null || str(req, "event") == null) return reject("missing userId or event");
        ratingEvents.add(req);
        return ok();
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private List<Ticket> userTickets(String userId) {
        List<Ticket> list = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.userId.equals(userId)) list.add(t);
        }
        list.sort((a, b) -> a.updatedAt != b.updatedAt
                ? Long.compare(b.updatedAt, a.updatedAt) : Long.compare(b.ticketId, a.ticketId));
        return list;
    }

    private Ticket ownTicket(JsonObject req) {
        Ticket t = tickets.get(num(req, "ticketId"));
        return t != null && t.userId.equals(str(req, "userId")) ? t : null;
    }

    private static int unread(Ticket t) {
        int n = 0;
        for (Message m : t.messages) {
            if ("agent".equals(m.origin) && m.id > t.lastReadMessageId) n++;
        }
        return n;
    }

    private JsonObject ticketJson(Ticket t, boolean withMessages) {
        JsonObject json = new JsonObject();
        json.addProperty("ticketId", t.ticketId);
        json.addProperty("title", t.title);
        json.addProperty("state", t.state);
        json.addProperty("createdAt", t.createdAt);
        json.addProperty("updatedAt", t.updatedAt);
        json.addProperty("unreadCount", unread(t));
        if (withMessages) {
            JsonArray messages = new JsonArray();
            for (Message m : t.messages) {
                JsonObject mj = new JsonObject();
                mj.addProperty("id", m.id);
                mj.addProperty("origin", m.origin);
                if (m.authorName != null) mj.addProperty("authorName", m.authorName);
                mj.addProperty("body", m.body);
                if (m.attachmentId != 0) {
                    mj.addProperty("attachmentURL", root() + ATTACHMENTS + m.attachmentId);
                    mj.addProperty("attachmentMime", m.attachmentMime);
                }
                mj.addProperty("createdAt", m.createdAt);
                messages.add(mj);
            }
            json.add("messages", messages);
        }
        return json;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        return ok;
    }

    private static JsonObject reject(String reason) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("reason", reason);
        return r;
    }
}
