/*
 * Records every call the app makes to the game's native callbacks during a test in one shared
 * list. Each nested class shadows one app class: DCFirebaseMessagingService, DCDonkeySupport,
 * DCNatives or DCActivity. Each @Implementation method hands its arguments to record. Tests read
 * the list through the calls methods, and DCActivityTest clears it before each test.
 */
package com.galmemex.dcnative;

import com.galmemex.dcfirebase.DCFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

/**
 * Stands in for the game's native library (no .so on the JVM): shadows of the shell's native
 * callbacks that record each call as "Name(arg, ...)" and print it.
 */
public final class GameNatives {
    /**
     * The list is public and mutable so a test can clear it; record and the calls methods use it
     * under the class lock.
     */
    public static final List<String> calls = new ArrayList<>();

    static synchronized void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        // Arguments are joined with ", " through StringBuilder.append, so a null shows as "null".
        // For example, PushReceived with {"gift":4} and foreground gives PushReceived({"gift":4},
        // foreground).
        for (int i = 0; i < args.length; i++) call.append(i > 0 ? ", " : "").append(args[i]);
        String text = call.append(')').toString();
        calls.add(text);
        System.out.println("native <- " + text);
    }

    public static synchronized List<String> calls() {
        // Returns a copy, so later recording does not change a list a test already holds.
        return new ArrayList<>(calls);
    }

    /** The calls of natives whose name starts with prefix. */
    public static synchronized List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        // This is a prefix match: "Push" finds both PushPermission and PushReceived.
        for (String call : calls) if (call.startsWith(prefix)) found.add(call);
        return found;
    }

    /**
     * isInAndroidSdk = false marks the shadowed type as an app class rather than a framework one.
     */
    @Implements(value = DCFirebaseMessagingService.class, isInAndroidSdk = false)
    public static class Messaging extends ShadowService {
        @Implementation
        protected static void PushPermission(String value) {
            record("PushPermission", value);
        }

        @Implementation
        protected static void PushReceived(String payload, String mode) {
            record("PushReceived", payload, mode);
        }
    }

    @Implements(value = DCDonkeySupport.class, isInAndroidSdk = false)
    public static class Support {
        @Implementation
        protected static void SupportUnreadCount(int count) {
            record("SupportUnreadCount", count);
        }
    }

    @Implements(value = DCNatives.class, isInAndroidSdk = false)
    public static class Natives {
        @Implementation
        protected static void nativeKeyboardTextChanged(String text, int cursorPosition) {
            record("nativeKeyboardTextChanged", text, cursorPosition);
        }

        @Implementation
        protected static void nativeKeyboardEnterPressed() {
            record("nativeKeyboardEnterPressed");
        }

        @Implementation
        protected static void nativeKeyboardHeightChanged(int height) {
            record("nativeKeyboardHeightChanged", height);
        }

        @Implementation
        protected static void nativeKeyboardHidden() {
            record("nativeKeyboardHidden");
        }

        @Implementation
        protected static void nativeBiometricResult(boolean success, String errorMessage) {
            record("nativeBiometricResult", success, errorMessage);
        }
    }

    @Implements(value = DCActivity.class, isInAndroidSdk = false)
    public static class Shell extends ShadowActivity {
        @Implementation
        protected static void AppForwardingReceived(String json) {
            record("AppForwardingReceived", json);
        }

        @Implementation
        protected static void RoomLinkGenerated(String url) {
            record("RoomLinkGenerated", url);
        }

        @Implementation
        protected static void ShareTokenGenerated(String token) {
            record("ShareTokenGenerated", token);
        }
    }
}
