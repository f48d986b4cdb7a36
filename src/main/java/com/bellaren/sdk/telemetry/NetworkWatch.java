/*
 * Tracks network state across calls and turns changes into JSON events, with static helpers that
 * clean Android SSID strings, normalize BSSIDs and turn both into short salted hashes. The caller
 * passes each observation to observe, which compares it with the last kind, VPN flag and Wi-Fi id
 * held in the instance, and returns either an event or null. userChanged marks an event as owed,
 * so the next observe emits one even when nothing changed. Both instance methods synchronize on
 * the instance, so the shared state is read and written under one lock.
 */
package com.bellaren.sdk.telemetry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkWatch {

    static final long DEBOUNCE_MS = 3_000;

    /**
     * Compared with sent in observe; after this many events have been returned, every later call
     * returns null.
     */
    static final int MAX_EVENTS_PER_PROCESS = 60;

    static final String KIND_WIFI = "wifi";

    static final String KIND_MOBILE = "mobile";

    static final String KIND_ETHERNET = "ethernet";

    static final String KIND_OTHER = "other";

    static final String KIND_NONE = "none";

    static final String EVENT = "bellaren_network";
    static final String REASON_START = "start";
    static final String REASON_CHANGE = "change";
    static final String REASON_USER = "user";
    static final String REASON_FOREGROUND = "foreground";

    private static final int ID_HEX_CHARS = 16;

    /**
     * Different salts for BSSID and SSID make the same input string hash to different ids.
     */
    private static final String WIFI_SALT = "bellaren-wifi-v1:";

    private static final String SSID_SALT = "bellaren-ssid-v1:";

    private boolean startSent = false;
    /**
     * Null means nothing has been observed yet, so the first observe always counts as a kind
     * change.
     */
    private String lastKind = null;

    private boolean lastVpn = false;
    private String lastWifi = null;
    private boolean userPending = false;
    private int sent = 0;

    public NetworkWatch() {}

    /**
     * Only takes effect after the start event, so a user request before it is not remembered;
     * returns whether a user-reason event is now owed.
     */
    public synchronized boolean userChanged() {
        if (startSent) userPending = true;
        return userPending;
    }

    public synchronized JSONObject observe(String kind, boolean vpn, String wifi,
                                           String ssid, String trigger,
                                           boolean force) {
        // Example: observe("wifi") first gives reason start with no prev; then observe("mobile")
        // gives reason change with prev wifi; then observe("mobile") again after userChanged gives
        // reason user.
        String prevKind = lastKind;
        boolean kindChanged = prevKind == null || !prevKind.equals(kind);
        boolean vpnChanged  = lastVpn != vpn;
        boolean changed = kindChanged || vpnChanged || force;

        // A Wi-Fi id change counts only when both the new and the remembered id are known, so an
        // unreadable BSSID never looks like a change.
        if (wifi != null && lastWifi != null && !wifi.equals(lastWifi)) {
            changed = true;
        }

        // State is updated before the filters below, so suppressed observations, including kind
        // none, still become the baseline for the next call.
        lastKind = kind;
        // VPN is remembered as off while there is no network, so the first connection after that
        // reports a VPN change if one is up.
        lastVpn  = !KIND_NONE.equals(kind) && vpn;
        if (!KIND_WIFI.equals(kind)) {
            lastWifi = null;
        } else if (wifi != null) {
            lastWifi = wifi;
        }

        if (KIND_NONE.equals(kind)) return null;
        // Unchanged observations after the start event are dropped unless userChanged left an
        // event owed.
        if (startSent && !changed && !userPending) return null;
        if (sent >= MAX_EVENTS_PER_PROCESS) return null;

        String reason;
        if (!startSent)      reason = REASON_START;
        else if (!changed)   reason = REASON_USER;
        else                 reason = REASON_FOREGROUND.equals(trigger) ? REASON_FOREGROUND : REASON_CHANGE;
        userPending = false;

        JSONObject event = new JSONObject();
        try {
            event.put("kind", kind);
            event.put("reason", reason);
            if (prevKind != null) event.put("prev", prevKind);
            if (vpn) event.put("vpn", true);
            if (KIND_WIFI.equals(kind)) {
                if (wifi != null) event.put("wifi", wifi);
                if (ssid != null) event.put("ssid", ssid);
            }
        } catch (JSONException ignored) {
            return null;
        }
        startSent = true;
        sent += 1;
        return event;
    }

    /**
     * Normalizes first, so differently formatted forms of one address give the same id; the result
     * is the first 8 bytes of SHA-256 as 16 hex characters.
     */
    public static String wifiId(String rawBssid) {
        String bssid = normalizeBssid(rawBssid);
        if (bssid == null) return null;
        return hash(WIFI_SALT + bssid);
    }

    public static String ssidId(String ssid) {
        if (ssid == null || ssid.isEmpty()) return null;
        return hash(SSID_SALT + ssid);
    }

    /**
     * Strips the surrounding quotes Android adds to SSIDs and maps placeholders to null; for
     * example a quoted Home becomes Home, and a pair of bare quotes becomes null.
     */
    public static String cleanAndroidSsid(String ssid) {
        if (ssid == null || ssid.isEmpty()
                || "<unknown ssid>".equals(ssid)
                || "0x".equals(ssid)) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid.isEmpty() ? null : ssid;
    }

    /**
     * Accepts six groups of one or two hex digits split by colons or hyphens and pads single
     * digits; for example A-b-1-02-3-4 becomes 0a:0b:01:02:03:04.
     */
    public static String normalizeBssid(String raw) {
        if (raw == null) return null;
        String[] parts = raw.trim().toLowerCase(Locale.US).split("[:-]");
        if (parts.length != 6) return null;
        StringBuilder out = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.length() > 2) return null;
            for (int j = 0; j < part.length(); j++) {
                if (Character.digit(part.charAt(j), 16) < 0) return null;
            }
            if (i > 0) out.append(':');
            if (part.length() == 1) out.append('0');
            out.append(part);
        }
        String bssid = out.toString();
        // These two placeholder addresses give null, so they never produce a Wi-Fi id.
        if ("00:00:00:00:00:00".equals(bssid)
                || "02:00:00:00:00:00".equals(bssid)) return null;
        return bssid;
    }

    private static String hash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(ID_HEX_CHARS);
            for (int i = 0; i < ID_HEX_CHARS / 2; i++) {
                sb.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
