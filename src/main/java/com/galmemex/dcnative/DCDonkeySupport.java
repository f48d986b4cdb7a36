package com.galmemex.dcnative;

import android.app.Activity;
import android.content.Context;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportSdkListener;
import com.galmemex.dcfirebase.FCMUtil;

import java.util.HashMap;

// SupportSDK wrapper: unread count, opening a ticket, showing FAQs and
// handing off the FCM token for support reply pushes.
public class DCDonkeySupport {
    private static final String SUPPORT_APP_CODE = "YOUR_SUPPORT_APP_CODE";
    private static boolean sInitialized = false;
    // Push token held until both SDK init and a user ID exist.
    private static String sPendingPushToken;
    private static int sUserId = 0;
    // A tapped reply push's ticket id, held until updateSupportUser() sets a
    // user ID.
    private static long sPendingTicketId = 0;

    private DCDonkeySupport() {}

    /**
     * Initialize the SupportSDK (lazy -- called on first use).
     */
    private static boolean ensureInit() {
        // Returns true only after a successful init. A failed init is retried on the next call;
        // Throwable also catches errors such as linkage failures.
        if (sInitialized) return true;
        Activity activity = getActivity();
        if (activity == null) {
            DCNatives.dcLog("DCDonkeySupport", "ensureInit: no activity yet");
            return false;
        }

        try {
            SupportSDK.initialize(activity.getApplication(), SUPPORT_APP_CODE);
            // Forwards the SDK's unread count to native code
            SupportSDK.setListener(new SupportSdkListener() {
                public void onTicketCreated(long ticketId) {}
                public void onMessageSent(long ticketId) {}
                public void onUnreadCount(int count) {
                    SupportUnreadCount(count);
                }
            });
            sInitialized = true;
            DCNatives.dcLog("DCDonkeySupport", "SupportSDK initialized for " + SUPPORT_APP_CODE);
        } catch (Throwable err) {
            DCNatives.dcLog("DCDonkeySupport", "SupportSDK init failed: " + err);
        }
        // Pick up a previously stored FCM token once the SDK is ready
        if (sInitialized && sPendingPushToken == null) {
            try {
                // Stays null when no token was saved; flushPushToken then does nothing.
                sPendingPushToken = FCMUtil.getToken(activity);
            } catch (Throwable err) {
                DCNatives.dcLog("DCDonkeySupport", "reading stored FCM token failed: " + err);
            }
        }
        return sInitialized;
    }

    /**
     * Hand the pending FCM token to the SDK once both SDK init and a user ID
     * exist. Safe to call from any state change that might complete the pair.
     */
    private static void flushPushToken() {
        // The token is kept after the hand-off, so every later call that passes these checks hands
        // it over again.
        if (!sInitialized || sUserId <= 0 || sPendingPushToken == null) return;
        try {
            SupportSDK.setPushToken(sPendingPushToken);
            DCNatives.dcLog("DCDonkeySupport", "FCM token handed to SupportSDK");
        } catch (Throwable err) {
            DCNatives.dcLog("DCDonkeySupport", "setPushToken failed: " + err);
        }
    }

    private static Activity getActivity() {
        Context ctx = DCApplication.getContext();
        // Returns null for the application-context fallback, so UI calls are skipped instead of
        // failing.
        if (ctx instanceof Activity) return (Activity) ctx;
        return null;
    }

    /**
     * Hands a tapped push's "message" payload to the SDK. If it is a support
     * reply, opens its ticket, or parks the ticket id until a user ID is set.
     * Returns true if the SDK recognized the payload.
     */
    public static boolean handleTappedPush(String message) {
        if (message == null) return false;
        long ticketId;
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("message", message);
            // The payload goes under the key "message"; false means the SDK did not recognize it
            // and nothing else happens.
            if (!SupportSDK.handlePushPayload(data)) return false;

            ticketId = SupportSDK.ticketIdFromPush(data);
        } catch (Throwable err) {
            DCNatives.dcLog("DCDonkeySupport", "handleTappedPush failed: " + err);
            return false;
        }
        DCNatives.dcLog("DCDonkeySupport", "reply notification tapped, ticket " + ticketId);
        // A recognized push without a positive ticket id still returns true but opens nothing.
        if (ticketId <= 0) return true;
        if (sUserId > 0 && ensureInit()) {
            showTicket(ticketId);
        } else {
            // No user yet: park until updateSupportUser()
            sPendingTicketId = ticketId;
        }
        return true;
    }

    // ==================== C++ native methods ====================

    /**
     * Reports the SDK's unread-reply count to native code.
     */
    public static native void SupportUnreadCount(int count);

    public static void requestSupportUnreadCount() {
        if (!ensureInit()) {
            // Native code always gets an answer: 0 when the SDK cannot be used or the request
            // throws.
            SupportUnreadCount(0);
            return;
        }
        try {
            // The count arrives later through the listener's onUnreadCount.
            SupportSDK.requestUnreadCount(null);
        } catch (Throwable err) {
            DCNatives.dcLog("DCDonkeySupport", "requestUnreadCount failed: " + err);
            SupportUnreadCount(0);
        }
    }

    public static void setPushToken(String token) {
        // Null or empty tokens are ignored, so a held token is never cleared here.
        if (token != null && token.length() != 0) {
            sPendingPushToken = token;
            flushPushToken();
        }
    }

    /**
     * Passes the player's user ID, name and language to the SDK, opens a
     * ticket parked from a tapped push and hands off the pending push token.
     */
    public static void updateSupportUser(int userId, String userName, String language) {
        if (!ensureInit()) return;

        try {
            // A non-positive userId keeps the previous user, while name and language below are
            // still applied.
            if (userId > 0) {
                SupportSDK.setUserId("" + userId);
                sUserId = userId;
                // A reply push parked earlier waits for this identity
                if (sPendingTicketId > 0) {
                    // Cleared before showing, so a held ticket is opened at most once.
                    long ticketId = sPendingTicketId;
                    sPendingTicketId = 0;
                    showTicket(ticketId);
                }
            }
            if (userName != null && userName.length() > 0) {
                SupportSDK.setUserName(userName);
            }
            if (language != null && language.length() > 0) {
                SupportSDK.setLanguage(language);
            }
        } catch (Throwable err) {
            DCNatives.dcLog("DCDonkeySupport", "updateSupportUser failed: " + err);
        }
        // Runs even when the updates above threw, since sUserId may already be set.
        flushPushToken();
    }

    public static void showSupportFAQs() {
        if (!ensureInit()) return;
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SupportSDK.showFAQs(activity);
                } catch (Throwable err) {
                    DCNatives.dcLog("DCDonkeySupport", "showFAQs failed: " + err);
                }
            }
        });
    }

    /**
     * Opens one existing ticket on the UI thread.
     */
    private static void showTicket(long ticketId) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SupportSDK.showTicket(activity, ticketId);
                } catch (Throwable err) {
                    DCNatives.dcLog("DCDonkeySupport", "showTicket failed: " + err);
                }
            }
        });
    }
}
