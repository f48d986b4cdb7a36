package com.bellaren.sdk.support.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportTelemetry;
import com.bellaren.sdk.support.model.FaqArticle;
import com.bellaren.sdk.support.model.FaqSection;
import com.bellaren.sdk.support.model.SupportMessage;
import com.bellaren.sdk.support.model.SupportTicket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportNetworkClient {
    private static final String TAG = "SupportNetworkClient";
    private static final String BASE_URL = "https://support.example/sdk/support";
    private static final String API_TOKEN = "YOUR_API_TOKEN";
    /**
     * Applied separately to the connect timeout and to the read timeout, so one attempt can block
     * well past 30 seconds, and executeRequest may make two attempts.
     */
    private static final int TIMEOUT_MS = 30000;
    /** Where requests go; setBaseUrl points it elsewhere (e.g. a local server), null restores BASE_URL. */
    private static volatile String baseUrl = BASE_URL;

    /**
     * The field is static and volatile, so the change applies to every client instance and is read
     * by the next makePostRequest, including requests already queued but not yet started.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url != null ? url : BASE_URL;
    }

    private final String clientToken;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final Context context; // may be null (telemetry is best-effort)

    // Host-supplied metadata attached to every create-ticket (set via setHostMeta).
    // See SupportTelemetry.
    private final java.util.Map<String, String> hostMeta = new java.util.LinkedHashMap<>();

    // Per-user contact flag. Defaults to true; set via setContactEnabled(). While
    // false, create-ticket and add-message short-circuit to a CONTACT_DISABLED
    // error instead of posting to the backend.
    private volatile boolean contactEnabled = true;

    /**
     * Common error channel: postError, postException and refuseIfContactDisabled all take one, and
     * workers pass method references such as callback::onError so every typed callback can feed
     * it.
     */
    public interface ErrorSink {
        void onError(SupportError error);
    }

    /**
     * The workers post success and error deliveries to mainHandler; the static deliver* helpers
     * instead invoke these callbacks on whatever thread calls them.
     */
    public interface FaqSectionsCallback {
        void onSuccess(List<FaqSection> sections);
        void onError(SupportError error);
    }

    public interface FaqArticleCallback {
        void onSuccess(FaqArticle article);
        void onError(SupportError error);
    }

    public interface FaqSearchCallback {
        void onSuccess(List<FaqArticle> results);
        void onError(SupportError error);
    }

    public interface TicketListCallback {
        void onSuccess(List<SupportTicket> tickets);
        void onError(SupportError error);
    }

    public interface TicketCallback {
        void onSuccess(SupportTicket ticket);
        void onError(SupportError error);
    }

    public interface TicketCreateCallback {
        void onSuccess(long ticketId);
        void onError(SupportError error);
    }

    public interface UnreadCountCallback {
        void onSuccess(int unread);
        void onError(SupportError error);
    }

    public interface SimpleCallback {
        void onSuccess();
        void onError(SupportError error);
    }

    /**
     * With no Context the context field stays null, and sendCreateTicket passes that null to
     * SupportTelemetry.collect.
     */
    public SupportNetworkClient(String clientToken) {
        this(null, clientToken);
    }

    /**
     * Only the application context is kept, so the client does not hold on to the caller's Context
     * object. The Handler targets the main Looper whichever thread constructs the client, and the
     * cached pool starts threads as needed and reuses idle ones.
     */
    public SupportNetworkClient(Context context, String clientToken) {
        this.context = (context != null) ? context.getApplicationContext() : null;
        this.clientToken = clientToken;
        this.executor = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Mirror the backend per-user contact flag. While {@code enabled} is false
     * the client refuses create-ticket and add-message with a CONTACT_DISABLED error.
     */
    public void setContactEnabled(boolean enabled) {
        // The flag is read only before a request is queued, so turning it off does not stop a
        // create-ticket or add-message that is already on the executor.
        this.contactEnabled = enabled;
    }

    public boolean isContactEnabled() {
        return contactEnabled;
    }

    /**
     * Supply host-app metadata. Replaces the whole map; entries with a null
     * key/value are skipped. Sent as {@code meta} on create-ticket.
     */
    public void setHostMeta(java.util.Map<String, String> meta) {
        // Locks the map itself, the same monitor hostMetaSnapshot uses, so a snapshot never sees a
        // half-replaced map. Example: {a=1, b=null} leaves only a=1, and a null argument simply
        // empties the map.
        synchronized (hostMeta) {
            hostMeta.clear();
            if (meta != null) {
                for (java.util.Map.Entry<String, String> e : meta.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) hostMeta.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Copies the map under the lock so telemetry can read it after the lock is released without
     * racing a concurrent setHostMeta; the LinkedHashMap copy keeps insertion order.
     */
    private java.util.Map<String, String> hostMetaSnapshot() {
        synchronized (hostMeta) {
            return new java.util.LinkedHashMap<>(hostMeta);
        }
    }

    public void faqSections(String language, FaqSectionsCallback callback) {
        // Returns immediately; the network call and parsing run on a pool thread inside
        // sendFaqSections.
        executor.execute(() -> sendFaqSections(language, callback));
    }

    public void faqArticle(long articleId, String language, FaqArticleCallback callback) {
        // faqArticle, getTicket and markRead queue a ClientRequestTask built from this client and
        // the arguments instead of a lambda; the comment above runFaqArticle, runMarkRead and
        // runGetTicket names that class among their callers.
        executor.execute(new ClientRequestTask(this, articleId, language, callback));
    }

    public void faqSearch(String term, String language, FaqSearchCallback callback) {
        executor.execute(() -> sendFaqSearch(term, language, callback));
    }

    public void listMyTickets(String userId, TicketListCallback callback) {
        executor.execute(() -> sendListMyTickets(userId, callback));
    }

    public void getTicket(String userId, long ticketId, TicketCallback callback) {
        executor.execute(new ClientRequestTask(this, userId, ticketId, callback, 2));
    }

    /** Text-only ticket creation (no attachment). */
    public void createTicket(String userId, String userName, String message, String language,
                             String appVersion, String deviceModel, String osVersion,
                             TicketCreateCallback callback) {
        // Null attachment and mime make putAttachment return without adding anything, so the body
        // carries text only.
        createTicket(userId, userName, message, language, appVersion, deviceModel, osVersion, null, null, callback);
    }

    /** Attachment-aware ticket creation. */
    public void createTicket(String userId, String userName, String message, String language,
                             String appVersion, String deviceModel, String osVersion,
                             String attachmentBase64, String attachmentMime,
                             TicketCreateCallback callback) {
        // The contact check runs on the calling thread before queuing. When it refuses, the
        // CONTACT_DISABLED error goes out through a TicketCreateErrorSink wrapped around the
        // callback, and no request is built or sent.
        if (refuseIfContactDisabled("create-ticket", new TicketCreateErrorSink(callback, 0))) return;
        // The arguments are reordered here to match the parameter order of sendCreateTicket, which
        // differs from this method's.
        executor.execute(() -> sendCreateTicket(userId, message, attachmentBase64, attachmentMime,
                deviceModel, osVersion, userName, language, appVersion, callback));
    }

    /** Text-only follow-up reply (no attachment). */
    public void addMessage(String userId, long ticketId, String message, String userName, SimpleCallback callback) {
        // As with createTicket, null attachment values mean putAttachment adds nothing.
        addMessage(userId, ticketId, message, userName, null, null, callback);
    }

    public void addMessage(String userId, long ticketId, String message, String userName,
                           String attachmentBase64, String attachmentMime, SimpleCallback callback) {
        // Same contact gate as createTicket, reporting through a SimpleErrorSink; when refused,
        // nothing is queued.
        if (refuseIfContactDisabled("add-message", new SimpleErrorSink(callback, 0))) return;
        executor.execute(() -> sendAddMessage(userId, ticketId, message, attachmentBase64, attachmentMime, userName, callback));
    }

    /** Rating event without gate, tags or context. */
    public void sendRatingEvent(String userId, String userName, String event, String gateId, Integer stars,
                                String comment, boolean forced, boolean reAsk, String storeMethod,
                                String language, String appVersion, String deviceModel, String osVersion,
                                SimpleCallback callback) {
        // Passes null gate, tags and context, so ratingEventBody leaves those keys out of the
        // body.
        sendRatingEvent(userId, userName, event, gateId, stars, comment, forced, reAsk, storeMethod,
                null, null, null, language, appVersion, deviceModel, osVersion, callback);
    }

    /** Rating event. {@code tags} and {@code context} may be
     *  null/empty; empty values are omitted from the payload. */
    public void sendRatingEvent(String userId, String userName, String event, String gateId, Integer stars,
                                String comment, boolean forced, boolean reAsk,
                                String storeMethod, String gate, List<String> tags,
                                java.util.Map<String, String> context, String language,
                                String appVersion, String deviceModel, String osVersion,
                                SimpleCallback callback) {
        // Rating events do not check contactEnabled, unlike create-ticket and add-message.
        executor.execute(() -> sendRatingEventNow(userId, userName, event, gateId, stars, comment, forced, reAsk,
                storeMethod, gate, tags, context, language, appVersion, deviceModel, osVersion, callback));
    }

    /**
     * The callback is optional here. With a null callback, success is silent, a rejection is
     * logged at warn level with the backend reason, and an exception is logged at error level.
     */
    private void sendRatingEventNow(String userId, String userName, String event, String gateId, Integer stars,
                                    String comment, boolean forced, boolean reAsk,
                                    String storeMethod, String gate, List<String> tags,
                                    java.util.Map<String, String> context, String language,
                                    String appVersion, String deviceModel, String osVersion,
                                    SimpleCallback callback) {
        try {
            // Building the body inside the try means a JSONException from ratingEventBody is
            // reported by postException as JSON_PARSING_FAILED, the same as a malformed response.
            JSONObject response = executeRequest(ratingEventBody(
                    userId, userName, event, gateId, stars, comment, forced, reAsk,
                    storeMethod, gate, tags, context, language, appVersion, deviceModel, osVersion));
            if (isSuccess(response)) {
                if (callback != null) { mainHandler.post(() -> callback.onSuccess()); }
            } else if (callback != null) {
                postError(callback::onError, response);
            } else {
                Log.w(TAG, "rating-event rejected: " + response.optString("reason", "unknown"));
            }
        } catch (Exception e) {
            if (callback != null) {
                postException(callback::onError, "Failed to send rating event", e);
            } else {
                Log.e(TAG, "Failed to send rating event: " + e.getMessage(), e);
            }
        }
    }

    public void unreadCount(String userId, UnreadCountCallback callback) {
        executor.execute(() -> sendUnreadCount(userId, callback));
    }

    public void markRead(String userId, long ticketId, SimpleCallback callback) {
        // The callback may be null; sendMarkRead checks for null before every delivery.
        executor.execute(new ClientRequestTask(this, userId, ticketId, callback, 1));
    }

    /**
     * Send push registration to backend; {@code callback} may be null.
     * @param userId User identifier
     * @param pushToken Push token
     * @param pushPlatform Push platform
     */
    public void registerPush(String userId, String pushToken, String pushPlatform, SimpleCallback callback) {
        // The callback may be null; sendRegisterPush then only logs exceptions and drops
        // rejections silently.
        executor.execute(() -> sendRegisterPush(userId, pushToken, pushPlatform, callback));
    }

    /**
     * Send push unregistration to backend; {@code callback} may be null.
     * @param userId User identifier
     * @param pushToken Push token
     */
    public void unregisterPush(String userId, String pushToken, SimpleCallback callback) {
        executor.execute(() -> sendUnregisterPush(userId, pushToken, callback));
    }

    // Entry points of app.tasks.DispatchTask (modes 5, 6) and SwitchTask (modes 4, 5, 6).
    public static void searchFaq(SupportNetworkClient client, String term, String language, FaqSearchCallback callback) {
        // These static helpers run the worker synchronously on the calling thread. From the main
        // thread, Android rejects the network call with NetworkOnMainThreadException, which the
        // worker's catch reports as NETWORK_ERROR. Results are still posted to the main Handler.
        client.sendFaqSearch(term, language, callback);
    }

    public static void unregisterPushToken(SupportNetworkClient client, String userId, String pushToken, SimpleCallback callback) {
        client.sendUnregisterPush(userId, pushToken, callback);
    }

    public static void loadUnreadCount(SupportNetworkClient client, String userId, UnreadCountCallback callback) {
        client.sendUnreadCount(userId, callback);
    }

    public static void loadFaqSections(SupportNetworkClient client, String language, FaqSectionsCallback callback) {
        client.sendFaqSections(language, callback);
    }

    public static void loadTickets(SupportNetworkClient client, String userId, TicketListCallback callback) {
        client.sendListMyTickets(userId, callback);
    }

    // Entry points of ClientRequestTask, CallbackResultRunnable, ErrorNotifier, SimpleErrorSink and
    // TicketCreateErrorSink.
    public static void runFaqArticle(SupportNetworkClient client, long articleId, String language, FaqArticleCallback callback) {
        // Runs sendFaqArticle on the current thread; the async faqArticle reaches it through
        // ClientRequestTask.
        client.sendFaqArticle(articleId, language, callback);
    }

    public static void runMarkRead(SupportNetworkClient client, String userId, long ticketId, SimpleCallback callback) {
        client.sendMarkRead(userId, ticketId, callback);
    }

    public static void runGetTicket(SupportNetworkClient client, String userId, long ticketId, TicketCallback callback) {
        client.sendGetTicket(userId, ticketId, callback);
    }

    /**
     * These deliver* helpers call the callback on the current thread with no null check; only
     * deliverAddMessageError and deliverTicketCreateError skip a null callback.
     */
    public static void deliverTicketList(TicketListCallback callback, ArrayList<SupportTicket> tickets) {
        callback.onSuccess(tickets);
    }

    public static void deliverFaqSections(FaqSectionsCallback callback, ArrayList<FaqSection> sections) {
        callback.onSuccess(sections);
    }

    public static void deliverTicket(TicketCallback callback, SupportTicket ticket) {
        callback.onSuccess(ticket);
    }

    public static void deliverFaqSearchResult(FaqSearchCallback callback, ArrayList<FaqArticle> results) {
        callback.onSuccess(results);
    }

    public static void deliverFaqArticle(FaqArticleCallback callback, FaqArticle article) {
        callback.onSuccess(article);
    }

    public static void deliverAddMessageError(SimpleCallback callback, SupportError error) {
        if (callback != null) callback.onError(error);
    }

    public static void deliverTicketCreateError(TicketCreateCallback callback, SupportError error) {
        if (callback != null) callback.onError(error);
    }

    /**
     * deliverExceptionError, deliverRefusal and deliverRequestError all forward to the sink in the
     * same way.
     */
    public static void deliverExceptionError(ErrorSink sink, SupportError error) {
        sink.onError(error);
    }

    public static void deliverRefusal(ErrorSink sink, SupportError error) {
        sink.onError(error);
    }

    public static void deliverRequestError(ErrorSink sink, SupportError error) {
        sink.onError(error);
    }

    /**
     * All operations share one URL, so the type field alone tells the backend which operation to
     * run; every send* method and ratingEventBody start from this object.
     */
    private JSONObject baseRequest(String type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("apitoken", API_TOKEN);
        json.put("clientToken", clientToken);
        return json;
    }

    /**
     * A missing sections array gives an empty list. An element that is not an object, or a bad
     * articles value inside a section, throws JSONException, so no partial list is delivered and
     * the error arrives as JSON_PARSING_FAILED.
     */
    private void sendFaqSections(String language, FaqSectionsCallback callback) {
        try {
            JSONObject request = baseRequest("faq-sections");
            request.put("language", language);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                List<FaqSection> sections = new ArrayList<>();
                JSONArray sectionsArray = response.optJSONArray("sections");
                if (sectionsArray != null) {
                    for (int i = 0; i < sectionsArray.length(); i++) {
                        sections.add(parseSection(sectionsArray.getJSONObject(i)));
                    }
                }
                // Delivery goes through a CallbackResultRunnable on the main Handler. The first
                // argument is 1 here; the other workers pass 0 for ticket lists, 2 for one ticket,
                // 3 for search results and 4 for an article.
                mainHandler.post(new CallbackResultRunnable(1, callback, sections));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to fetch FAQ sections", e);
        }
    }

    private void sendFaqArticle(long articleId, String language, FaqArticleCallback callback) {
        try {
            JSONObject request = baseRequest("faq-article");
            request.put("articleId", articleId);
            request.put("language", language);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // getJSONObject throws when "article" is absent or not an object, so a success
                // response without it is reported as JSON_PARSING_FAILED instead of delivering an
                // empty article.
                JSONObject articleJson = response.getJSONObject("article");
                FaqArticle article = parseArticle(articleJson);
                mainHandler.post(new CallbackResultRunnable(4, callback, article));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to fetch FAQ article", e);
        }
    }

    private void sendFaqSearch(String term, String language, FaqSearchCallback callback) {
        try {
            JSONObject request = baseRequest("faq-search");
            request.put("term", term);
            request.put("language", language);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                List<FaqArticle> results = new ArrayList<>();
                JSONArray resultsArray = response.optJSONArray("results");
                if (resultsArray != null) {
                    // Missing results give an empty list; a non-object element throws, and no
                    // results are delivered.
                    for (int i = 0; i < resultsArray.length(); i++) {
                        results.add(parseArticle(resultsArray.getJSONObject(i)));
                    }
                }
                mainHandler.post(new CallbackResultRunnable(3, callback, results));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to search FAQ", e);
        }
    }

    private void sendListMyTickets(String userId, TicketListCallback callback) {
        try {
            JSONObject request = baseRequest("list-my-tickets");
            request.put("userId", userId);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                List<SupportTicket> tickets = new ArrayList<>();
                JSONArray ticketsArray = response.optJSONArray("tickets");
                if (ticketsArray != null) {
                    for (int i = 0; i < ticketsArray.length(); i++) {
                        // parseTicket also parses each ticket's messages, so a malformed message
                        // anywhere fails the whole list.
                        tickets.add(parseTicket(ticketsArray.getJSONObject(i)));
                    }
                }
                mainHandler.post(new CallbackResultRunnable(0, callback, tickets));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to list tickets", e);
        }
    }

    private void sendGetTicket(String userId, long ticketId, TicketCallback callback) {
        try {
            JSONObject request = baseRequest("get-ticket");
            request.put("userId", userId);
            request.put("ticketId", ticketId);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // As with faq-article, a success response with no ticket object becomes a
                // JSON_PARSING_FAILED error.
                JSONObject ticketJson = response.getJSONObject("ticket");
                SupportTicket ticket = parseTicket(ticketJson);
                mainHandler.post(new CallbackResultRunnable(2, callback, ticket));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to get ticket", e);
        }
    }

    private void sendCreateTicket(String userId, String message, String attachmentBase64, String attachmentMime,
                                  String deviceModel, String osVersion, String userName, String language,
                                  String appVersion, TicketCreateCallback callback) {
        try {
            JSONObject request = baseRequest("create-ticket");
            request.put("userId", userId);
            request.put("message", message);
            // Single message may carry one attachment (jpeg/png/pdf).
            putAttachment(request, attachmentBase64, attachmentMime);
            // Optional app-provided user display name.
            if (userName != null && !userName.trim().isEmpty()) request.put("userName", userName);
            // platform is always "android". The following fields are omitted only when null, so an
            // empty string is still sent, unlike userName, which is dropped when blank.
            request.put("platform", "android");
            if (language != null) request.put("language", language);
            if (appVersion != null) request.put("appVersion", appVersion);
            if (deviceModel != null) request.put("deviceModel", deviceModel);
            if (osVersion != null) request.put("osVersion", osVersion);

            // Attach the system telemetry and the host-supplied meta.
            // Best-effort — never blocks ticket creation.
            try {
                // SupportTelemetry.collect receives the copied host meta and the possibly null
                // context. Catching Throwable means any failure there, errors included, only skips
                // meta, and an empty result adds no meta key.
                JSONObject meta = com.bellaren.sdk.support.SupportTelemetry.collect(context, hostMetaSnapshot());
                if (meta.length() > 0) request.put("meta", meta);
            } catch (Throwable t) {
                android.util.Log.w(TAG, "Skipping telemetry: " + t.getMessage());
            }

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // ticketId falls back to 0 when absent or not numeric, so a 0 in onSuccess means
                // the backend reported success without a usable id.
                long ticketId = response.optLong("ticketId", 0);
                Log.i(TAG, "Ticket created: " + ticketId);
                // Unlike the push and mark-read workers, this path calls the callback without a
                // null check.
                mainHandler.post(() -> callback.onSuccess(ticketId));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to create ticket", e);
        }
    }

    /** Serialize the rating-event request body. */
    public JSONObject ratingEventBody(String userId, String userName, String event, String gateId, Integer stars,
                                      String comment, boolean forced, boolean reAsk, String storeMethod,
                                      String gate, List<String> tags, java.util.Map<String, String> context,
                                      String language, String appVersion, String deviceModel,
                                      String osVersion) throws JSONException {
        // This method is public and only builds the body, so the payload can be produced without
        // sending it. Examples: stars null or 0 is omitted and 4 is sent; comment "  ok " is sent
        // as "ok" and "   " is omitted; forced and reAsk appear only when true.
        JSONObject request = baseRequest("rating-event");
        request.put("userId", userId);
        request.put("event", event);
        if (gateId != null) request.put("gateId", gateId);
        if (stars != null && stars > 0) request.put("stars", stars);
        if (comment != null && !comment.trim().isEmpty()) request.put("comment", comment.trim());
        if (forced) request.put("forced", true);
        if (reAsk) request.put("reAsk", true);
        if (storeMethod != null) request.put("storeMethod", storeMethod);
        if (gate != null) request.put("gate", gate);
        if (tags != null && !tags.isEmpty()) {
            JSONArray tagArray = new JSONArray();
            for (String tag : tags) tagArray.put(tag);
            request.put("tags", tagArray);
        }
        // An empty map is omitted. Each entry goes into a nested context object, and with the
        // org.json put, an entry whose value is null is left out of it.
        if (context != null && !context.isEmpty()) {
            JSONObject contextJson = new JSONObject();
            for (java.util.Map.Entry<String, String> e : context.entrySet()) contextJson.put(e.getKey(), e.getValue());
            request.put("context", contextJson);
        }
        // Optional app-provided user display name.
        if (userName != null && !userName.trim().isEmpty()) request.put("userName", userName);
        request.put("platform", "android");
        if (language != null) request.put("language", language);
        if (appVersion != null) request.put("appVersion", appVersion);
        if (deviceModel != null) request.put("deviceModel", deviceModel);
        if (osVersion != null) request.put("osVersion", osVersion);
        return request;
    }

    private void sendAddMessage(String userId, long ticketId, String message, String attachmentBase64,
                                String attachmentMime, String userName, SimpleCallback callback) {
        try {
            // Unlike create-ticket, follow-up messages carry no platform, language, version or
            // device fields, and no telemetry meta.
            JSONObject request = baseRequest("add-message");
            request.put("userId", userId);
            request.put("ticketId", ticketId);
            request.put("message", message);
            putAttachment(request, attachmentBase64, attachmentMime);
            // Optional app-provided user display name.
            if (userName != null && !userName.trim().isEmpty()) request.put("userName", userName);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // The callback is posted without a null check, so this path expects a non-null
                // SimpleCallback.
                mainHandler.post(callback::onSuccess);
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to add message", e);
        }
    }

    private void sendUnreadCount(String userId, UnreadCountCallback callback) {
        try {
            JSONObject request = baseRequest("unread-count");
            request.put("userId", userId);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // A missing or non-numeric unread field is delivered as 0.
                int unread = response.optInt("unread", 0);
                mainHandler.post(() -> callback.onSuccess(unread));
            } else {
                postError(callback::onError, response);
            }

        } catch (Exception e) {
            postException(callback::onError, "Failed to fetch unread count", e);
        }
    }

    private void sendMarkRead(String userId, long ticketId, SimpleCallback callback) {
        try {
            JSONObject request = baseRequest("mark-read");
            request.put("userId", userId);
            request.put("ticketId", ticketId);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // Each outcome checks the callback first, so fire-and-forget calls with a null
                // callback are allowed; rejections are then dropped without logging.
                if (callback != null) mainHandler.post(callback::onSuccess);
            } else {
                if (callback != null) postError(callback::onError, response);
            }

        } catch (Exception e) {
            if (callback != null) {
                postException(callback::onError, "Failed to mark ticket read", e);
            } else {
                Log.e(TAG, "Failed to mark ticket read: " + e.getMessage(), e);
            }
        }
    }

    private void sendRegisterPush(String userId, String pushToken, String pushPlatform, SimpleCallback callback) {
        try {
            JSONObject request = baseRequest("register-push");
            request.put("userId", userId);
            request.put("pushToken", pushToken);
            request.put("pushPlatform", pushPlatform);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                // Same null-callback handling as sendMarkRead: success and rejections are silent,
                // and exceptions are logged.
                if (callback != null) mainHandler.post(callback::onSuccess);
            } else {
                if (callback != null) postError(callback::onError, response);
            }

        } catch (Exception e) {
            if (callback != null) {
                postException(callback::onError, "Failed to register push token", e);
            } else {
                Log.e(TAG, "Failed to register push token: " + e.getMessage(), e);
            }
        }
    }

    private void sendUnregisterPush(String userId, String pushToken, SimpleCallback callback) {
        try {
            JSONObject request = baseRequest("unregister-push");
            request.put("userId", userId);
            request.put("pushToken", pushToken);

            JSONObject response = executeRequest(request);

            if (isSuccess(response)) {
                if (callback != null) mainHandler.post(callback::onSuccess);
            } else {
                if (callback != null) postError(callback::onError, response);
            }

        } catch (Exception e) {
            if (callback != null) {
                postException(callback::onError, "Failed to unregister push token", e);
            } else {
                Log.e(TAG, "Failed to unregister push token: " + e.getMessage(), e);
            }
        }
    }

    private JSONObject executeRequest(JSONObject requestBody) throws IOException, JSONException {
        // The body is serialised once and reused for the retry, so both attempts send identical
        // bytes.
        String body = requestBody.toString();
        android.util.Log.d(TAG, "Request: " + summarizeForLog(requestBody, body));
        String responseText;
        try {
            // Only ServerErrorException (status 500 or higher) triggers the retry. Timeouts and
            // other IOExceptions propagate at once, and a second 5xx propagates too, reaching the
            // worker's catch as NETWORK_ERROR.
            responseText = makePostRequest(body);
        } catch (ServerErrorException e) {
            // One retry for transient 5xx. A second 5xx surfaces as a ServerErrorException too.
            android.util.Log.w(TAG, "Server error (" + e.statusCode + "), retrying once");
            responseText = makePostRequest(body);
        }
        android.util.Log.d(TAG, "Response: " + responseText);
        // The response text must be a JSON object. A plain-text or HTML body, for example on a
        // 4xx, makes this throw JSONException, which workers report as JSON_PARSING_FAILED.
        return new JSONObject(responseText);
    }

    // Tokens and base64 attachments must never reach logcat — swap them for markers.
    private String summarizeForLog(JSONObject requestBody, String body) {
        // The replace is plain text over the whole body, so each value is matched in its escaped
        // form, and any other field containing the same text is masked as well.
        for (String key : new String[] {"apitoken", "clientToken"}) {
            String secret = requestBody.optString(key, null);
            if (secret != null && !secret.isEmpty()) body = body.replace(asInJson(secret), "<redacted>");
        }
        String attachment = requestBody.optString("attachmentBase64", null);
        if (attachment == null || attachment.isEmpty()) return body;
        // Example: a 12000-character attachment is logged as "<base64 12000 chars>", keeping the
        // log line short while still showing the size.
        return body.replace(asInJson(attachment), "<base64 " + attachment.length() + " chars>");
    }

    /** The text as the serialised body holds it: JSONObject.toString() escapes '/' and quotes. */
    private static String asInJson(String value) {
        // quote wraps the value in double quotes and escapes it; the substring strips the two
        // added quotes. Example: a/b becomes "a\/b", and the method returns a\/b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Extends IOException so a 5xx that escapes the retry is handled by the workers' existing
     * IOException path; executeRequest reads the package-private statusCode for its log line.
     */
    public static final class ServerErrorException extends IOException {
        final int statusCode;
        public ServerErrorException(int statusCode) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
        }
    }

    private String makePostRequest(String jsonBody) throws IOException {
        // baseUrl is read on every attempt, so a setBaseUrl call between the first try and the
        // retry changes where the retry goes.
        URL url = new URL(baseUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            // try-with-resources closes the output stream, completing the upload, before
            // getResponseCode waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();
            android.util.Log.d(TAG, "HTTP Response Code: " + responseCode);

            // Drain the error stream and signal the caller to retry once.
            if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // The error body is read to the end and discarded before throwing, and the finally
                // block still disconnects.
                drain(conn.getErrorStream());
                throw new ServerErrorException(responseCode);
            }

            // 2xx bodies come from the input stream, and any other status below 500 from the error
            // stream, so a backend rejection with a 4xx status and a JSON reason still reaches
            // postError.
            InputStream is = (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE)
                    ? conn.getInputStream()
                    : conn.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line breaks and the lines are joined with nothing between them,
            // which leaves a JSON document still parseable.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();

            return response.toString();

        } finally {
            // Runs on every exit, including the ServerErrorException throw and read failures.
            conn.disconnect();
        }
    }

    private static void drain(InputStream stream) {
        // getErrorStream returns null when the server sent no body, so there is nothing to drain.
        if (stream == null) return;
        try {
            byte[] buf = new byte[4096];
            while (stream.read(buf) != -1) { /* discard */ }
            stream.close();
        } catch (IOException ignored) { /* best-effort drain; never fails the caller */ }
    }

    /** True iff the response carries {@code success == true}. */
    private boolean isSuccess(JSONObject response) {
        // An absent success field counts as failure, so such a response goes to postError with the
        // reason "unknown error" when reason is also absent.
        return response.optBoolean("success", false);
    }

    private FaqSection parseSection(JSONObject json) throws JSONException {
        FaqSection section = new FaqSection();
        section.sectionId = json.optLong("sectionId", 0);
        section.key = json.optString("key", "");
        section.title = json.optString("title", "");
        section.articles = new ArrayList<>();

        // has() is true even for a JSON null, and getJSONArray then throws, so an articles value
        // that is not an array fails the whole response.
        if (json.has("articles")) {
            JSONArray articles = json.getJSONArray("articles");
            for (int i = 0; i < articles.length(); i++) {
                section.articles.add(parseArticle(articles.getJSONObject(i)));
            }
        }

        return section;
    }

    private FaqArticle parseArticle(JSONObject json) {
        FaqArticle article = new FaqArticle();
        article.articleId = json.optLong("articleId", 0);
        // key, body and language fall back to null when absent, while title falls back to an empty
        // string.
        article.key = json.optString("key", null);
        article.title = json.optString("title", "");
        article.body = json.optString("body", null);
        article.language = json.optString("language", null);
        return article;
    }

    private SupportTicket parseTicket(JSONObject json) throws JSONException {
        SupportTicket ticket = new SupportTicket();
        ticket.ticketId = json.optLong("ticketId", 0);
        ticket.title = json.optString("title", "");
        // An absent state is treated as "new"; absent timestamps become 0.
        ticket.state = json.optString("state", "new");
        ticket.createdAt = json.optLong("createdAt", 0);
        ticket.updatedAt = json.optLong("updatedAt", 0);
        // Absent `unreadCount` means "not sent", not zero — keep the two distinguishable.
        ticket.unreadCountKnown = json.has("unreadCount");
        // Example: {"ticketId":7} gives known=false and count 0, while {"unreadCount":0} gives
        // known=true and count 0.
        ticket.unreadCount = json.optInt("unreadCount", 0);
        ticket.messages = new ArrayList<>();

        // A present messages value that is not an array, including JSON null, throws and fails the
        // whole ticket.
        if (json.has("messages")) {
            JSONArray messages = json.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                ticket.messages.add(parseMessage(messages.getJSONObject(i)));
            }
        }

        return ticket;
    }

    private SupportMessage parseMessage(JSONObject json) {
        SupportMessage message = new SupportMessage();
        message.id = json.optLong("id", 0);
        message.origin = json.optString("origin", "user");
        // isNull is true for both an absent key and a JSON null, and both give null. Without this
        // check, org.json optString would turn a JSON null into the text "null".
        message.authorName = json.isNull("authorName") ? null
                : json.optString("authorName", null);
        message.body = json.optString("body", "");
        message.attachmentURL = json.isNull("attachmentURL") ? null
                : json.optString("attachmentURL", null);
        message.attachmentMime = json.isNull("attachmentMime") ? null
                : json.optString("attachmentMime", null);
        message.createdAt = json.optLong("createdAt", 0);
        return message;
    }

    /** Add the client-supplied (already base64) image/pdf attachment. */
    private void putAttachment(JSONObject request, String attachmentBase64, String attachmentMime) throws JSONException {
        // Both the data and the mime type must be non-empty; otherwise the attachment is silently
        // skipped and the text still goes out.
        if (attachmentBase64 == null || attachmentBase64.isEmpty()) return;
        if (attachmentMime == null || attachmentMime.isEmpty()) return;
        // Only jpeg/png/pdf are accepted.
        if (!"image/jpeg".equals(attachmentMime)
                && !"image/png".equals(attachmentMime)
                && !"application/pdf".equals(attachmentMime)) {
            android.util.Log.w(TAG, "Dropping attachment with unsupported mime: " + attachmentMime);
            return;
        }
        request.put("attachmentBase64", attachmentBase64);
        request.put("attachmentMime", attachmentMime);
    }

    private void postError(ErrorSink sink, JSONObject response) {
        // The raw reason is kept as the error message, and mapErrorCode derives the typed code
        // from it. An absent reason becomes "unknown error", which maps to REQUEST_FAILED.
        String raw = response.optString("reason", "unknown error");
        Log.w(TAG, "Request rejected: " + raw);
        SupportError error = new SupportError(mapErrorCode(raw), raw);
        // The last ErrorNotifier argument is 2 for backend rejections, 0 for exceptions in
        // postException and 1 for contact refusals.
        mainHandler.post(new ErrorNotifier(sink, error, 2));
    }

    private void postException(ErrorSink sink, String context, Exception e) {
        // Inside this method the String parameter context shadows the Context field, so context
        // here is the caller's message prefix.
        Log.e(TAG, context + ": " + e.getMessage(), e);
        // Only JSONException is marked JSON_PARSING_FAILED; every other exception, including
        // ServerErrorException and timeouts, becomes NETWORK_ERROR, with the exception kept as
        // cause.
        SupportError error = new SupportError(
                e instanceof JSONException ? SupportError.Code.JSON_PARSING_FAILED : SupportError.Code.NETWORK_ERROR,
                context + ": " + e.getMessage(),
                e
        );
        mainHandler.post(new ErrorNotifier(sink, error, 0));
    }

    /**
     * If contact is disabled for this user, report a CONTACT_DISABLED error via
     * {@code sink} and return true so the caller refuses. Returns false when
     * contact is enabled (request proceeds).
     */
    private boolean refuseIfContactDisabled(String endpoint, ErrorSink sink) {
        // A single volatile read. Callers return at once when this returns true, so the error is
        // posted but nothing is queued.
        if (contactEnabled) return false;
        Log.w(TAG, endpoint + " refused: contact is disabled for this user");
        SupportError error = new SupportError(SupportError.Code.CONTACT_DISABLED,
                "Contact is disabled for this user");
        mainHandler.post(new ErrorNotifier(sink, error, 1));
        return true;
    }

    /**
     * Map a backend `reason` string to a typed {@link SupportError.Code}. Substring
     * matching is best-effort and intentionally loose.
     */
    private SupportError.Code mapErrorCode(String reason) {
        if (reason == null) return SupportError.Code.UNKNOWN;
        // Locale.ROOT keeps the match independent of the device locale; under a Turkish locale,
        // "INVALID" would lowercase with dotless i and miss "invalid".
        String lower = reason.toLowerCase(Locale.ROOT);
        // The checks run in order and the first match wins. Example: "invalid token" and "missing
        // clientToken" both map to INVALID_AUTH_TOKEN, "ticket not found" to TICKET_NOT_FOUND,
        // "missing userId" to INVALID_PARAMETERS, and "rate limited" to REQUEST_FAILED.
        if (lower.contains("apitoken") || lower.contains("unauthorized") || lower.contains("token")) {
            return SupportError.Code.INVALID_AUTH_TOKEN;
        }
        if (lower.contains("not found")) {
            return SupportError.Code.TICKET_NOT_FOUND;
        }
        if (lower.contains("missing") || lower.contains("invalid")) {
            return SupportError.Code.INVALID_PARAMETERS;
        }
        return SupportError.Code.REQUEST_FAILED;
    }
}
