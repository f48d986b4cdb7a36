package com.bellaren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportLiveUpdates;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.bellaren.sdk.support.SupportSdkListener;
import com.bellaren.sdk.support.SupportTelemetry;
import com.bellaren.sdk.support.model.SupportTicket;
import com.bellaren.sdk.support.networking.SupportNetworkClient;
import com.bellaren.sdk.support.ui.SupportChatActivity;
import com.bellaren.sdk.support.ui.SupportFAQActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Support SDK - entry point for the in-app FAQ and support chat.
 *
 * All state is static, so one configuration serves the whole process. Initialize once, then set
 * the user; unread counts are answered on the main thread.
 *
 * A support push carries, under the data key "message", the JSON text
 * {"type":"support-reply","ticketId":N}.
 */
public final class SupportSDK {
    private static final String TAG = "SupportSDK";
    /** Value of "type" in a support reply push. */
    public static final String PUSH_TYPE_SUPPORT_REPLY = "support-reply";
    private static final String PUSH_PLATFORM = "fcm";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Context appContext;
    private static SupportNetworkClient client;
    private static SupportSdkListener listener;
    private static String userId;
    private static String userName;
    private static String pushToken;
    // The (user, token) pair last sent to register-push, so repeated flushes do not resend it and
    // a user change can unregister it.
    private static String registeredPushUser;
    private static String registeredPushToken;
    private static int lastUnreadCount = 0;

    public interface UnreadCountListener {
        void onUnreadCount(int count);
    }

    public interface TicketIdListener {
        /** 0 when there is no such ticket or the lookup failed. */
        void onResult(long ticketId);
    }

    private SupportSDK() {
    }

    /**
     * Only the first call takes effect. The app code becomes the client token sent with every
     * request.
     */
    public static synchronized void initialize(Context context, String appCode) {
        if (client != null) {
            Log.w(TAG, "Support SDK already initialized!");
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        appContext = context.getApplicationContext();
        client = new SupportNetworkClient(appContext, appCode);
        Log.i(TAG, "Support SDK initialized");
    }

    public static synchronized boolean isInitialized() {
        return client != null;
    }

    /** Null until initialize. */
    public static synchronized SupportNetworkClient getNetworkClient() {
        return client;
    }

    /** Points the support backend elsewhere (for example a local server); null restores the default. */
    public static void setBaseUrl(String url) {
        SupportNetworkClient.setBaseUrl(url);
    }

    public static synchronized void setListener(SupportSdkListener l) {
        listener = l;
    }

    /**
     * A new user starts with no known unread count; a known push token moves from the old user
     * to the new one.
     */
    public static void setUserId(String id) {
        synchronized (SupportSDK.class) {
            if (id == null ? userId == null : id.equals(userId)) return;
            userId = id;
            lastUnreadCount = 0;
        }
        syncPushRegistration();
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized String getUserName() {
        return userName;
    }

    /**
     * The set user id, else this install's device id; null only before initialize.
     */
    public static String getEffectiveUserId() {
        Context ctx;
        synchronized (SupportSDK.class) {
            if (userId != null && !userId.isEmpty()) return userId;
            ctx = appContext;
        }
        return ctx != null ? DonkeyDeviceId.getOrCreate(ctx) : null;
    }

    public static void setLanguage(String language) {
        SupportLocalizationManager.setLanguage(language);
    }

    public static synchronized boolean isContactEnabled() {
        return client == null || client.isContactEnabled();
    }

    /** The host app's version name, or null when it cannot be read. */
    public static String getAppVersion() {
        Context ctx;
        synchronized (SupportSDK.class) {
            ctx = appContext;
        }
        if (ctx == null) return null;
        try {
            return SupportTelemetry.getAppVersion(ctx);
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized int getLastUnreadCount() {
        return lastUnreadCount;
    }

    /**
     * Fetches the unread-reply count and hands it to the SDK listener and then to {@code l}, on
     * the main thread. When the SDK cannot ask or the request fails, the last known count is
     * answered instead.
     */
    public static void requestUnreadCount(final UnreadCountListener l) {
        final SupportNetworkClient c = getNetworkClient();
        final String uid = getEffectiveUserId();
        if (c == null || uid == null) {
            MAIN.post(new SupportRunnable(uid, getLastUnreadCount(), l, 0));
            return;
        }
        c.unreadCount(uid, new SupportNetworkClient.UnreadCountCallback() {
            @Override
            public void onSuccess(int unread) {
                MAIN.post(new SupportRunnable(uid, unread, l, 0));
            }

            @Override
            public void onError(SupportError error) {
                Log.w(TAG, "unread-count failed: " + error);
                MAIN.post(new SupportRunnable(uid, getLastUnreadCount(), l, 0));
            }
        });
    }

    public static void refreshUnreadCount(UnreadCountListener l) {
        requestUnreadCount(l);
    }

    /**
     * Main thread. A count fetched for a user who is no longer the current one is dropped.
     */
    public static void deliverUnreadCount(String forUserId, int count, UnreadCountListener l) {
        String current = getEffectiveUserId();
        if (forUserId == null ? current != null : !forUserId.equals(current)) return;
        SupportSdkListener sdkListener;
        synchronized (SupportSDK.class) {
            lastUnreadCount = count;
            sdkListener = listener;
        }
        if (sdkListener != null) sdkListener.onUnreadCount(count);
        if (l != null) l.onUnreadCount(count);
    }

    /**
     * Passes the id of the newest ticket with an unread reply, or 0, on the main thread.
     */
    public static void findLatestUnreadTicket(final TicketIdListener cb) {
        final SupportNetworkClient c = getNetworkClient();
        final String uid = getEffectiveUserId();
        if (c == null || uid == null) {
            MAIN.post(() -> cb.onResult(0));
            return;
        }
        c.listMyTickets(uid, new SupportNetworkClient.TicketListCallback() {
            @Override
            public void onSuccess(List<SupportTicket> tickets) {
                for (SupportTicket t : tickets) {
                    if (t.hasUnreadReply()) {
                        cb.onResult(t.ticketId);
                        return;
                    }
                }
                cb.onResult(0);
            }

            @Override
            public void onError(SupportError error) {
                cb.onResult(0);
            }
        });
    }

    public static void notifyTicketCreated(long ticketId) {
        SupportSdkListener l = currentListener();
        if (l != null) l.onTicketCreated(ticketId);
    }

    public static void notifyMessageSent(long ticketId) {
        SupportSdkListener l = currentListener();
        if (l != null) l.onMessageSent(ticketId);
    }

    private static synchronized SupportSdkListener currentListener() {
        return listener;
    }

    /** Registers the token for the current user once one is set. */
    public static void setPushToken(String token) {
        synchronized (SupportSDK.class) {
            pushToken = token;
        }
        syncPushRegistration();
    }

    /**
     * Sends register-push when the (user, token) pair changed, after unregister-push for the pair
     * registered before.
     */
    private static void syncPushRegistration() {
        SupportNetworkClient c;
        String oldUser, oldToken, uid, token;
        synchronized (SupportSDK.class) {
            c = client;
            uid = userId;
            token = pushToken;
            if (c == null || uid == null || uid.isEmpty() || token == null || token.isEmpty()) return;
            if (uid.equals(registeredPushUser) && token.equals(registeredPushToken)) return;
            oldUser = registeredPushUser;
            oldToken = registeredPushToken;
            registeredPushUser = uid;
            registeredPushToken = token;
        }
        if (oldUser != null) c.unregisterPush(oldUser, oldToken, null);
        c.registerPush(uid, token, PUSH_PLATFORM, null);
    }

    /**
     * True when the push is a support reply. Its ticket, if shown, reloads at once, and the
     * unread count is refreshed.
     */
    public static boolean handlePushPayload(Map<String, String> data) {
        JSONObject push = supportPush(data);
        if (push == null) return false;
        long ticketId = push.optLong("ticketId", 0);
        if (ticketId > 0) SupportLiveUpdates.dispatchSupportReply(ticketId);
        refreshUnreadCount(null);
        return true;
    }

    /** The ticket id of a support reply push, or 0. */
    public static long ticketIdFromPush(Map<String, String> data) {
        JSONObject push = supportPush(data);
        return push != null ? push.optLong("ticketId", 0) : 0;
    }

    private static JSONObject supportPush(Map<String, String> data) {
        if (data == null) return null;
        String message = data.get("message");
        if (message == null) return null;
        try {
            JSONObject json = new JSONObject(message);
            return PUSH_TYPE_SUPPORT_REPLY.equals(json.optString("type")) ? json : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void showFAQs(Activity activity) {
        activity.startActivity(new Intent(activity, SupportFAQActivity.class));
    }

    public static void showTicket(Activity activity, long ticketId) {
        Intent intent = new Intent(activity, SupportChatActivity.class);
        intent.putExtra(SupportChatActivity.EXTRA_TICKET_ID, ticketId);
        activity.startActivity(intent);
    }
}
