/*
 * Collects app telemetry (structured events, ad impression records, host client-log lines and
 * sampled UI actions) into four per-stream TelemetryStore spools and hands sealed batches to
 * TelemetryUploadWorker. Public calls mostly check that configure has set the application context,
 * capture time and caller values, then post work to one scheduled background thread, so store
 * appends, rotations and the log counters are handled there in order. Each store buffers lines and
 * is rotated into a batch when a line count, byte size or age threshold is reached, or on flush,
 * when the app leaves the foreground, or from a 30-second idle timer. When rotate returns true an
 * upload is enqueued for that stream. configure must run first: it starts a new session id, builds
 * the UI trail once, and creates the stores on the worker thread, sealing buffers left from the
 * previous run.
 */
package com.bellaren.sdk.telemetry;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static telemetry facade. Spool work runs on a single background thread.
 */
public final class DonkeyTelemetry {

    private static final String TAG = "DonkeyTelemetry";
    /**
     * Stored by setBaseUrl when it is given null.
     */
    static final String DEFAULT_BASE_URL = "https://telemetry.example";

    /**
     * Events rotate once 10 lines are buffered or the oldest buffered line is 20 s old; the age is
     * checked on each new event and by the idle timer.
     */
    private static final int EVENT_FLUSH_COUNT = 10;
    private static final long EVENT_FLUSH_AGE_MS = 20_000L;

    /**
     * Client-log rotation thresholds: 200 lines or 64 KiB, whichever comes first; the throttle
     * applies only to flushClientLog calls.
     */
    private static final int LOG_FLUSH_LINES = 200;
    private static final long LOG_FLUSH_BYTES = 64L * 1024L;
    private static final long LOG_FLUSH_THROTTLE_MS = 5_000L;
    /**
     * Longer client-log lines are cut and marked, while events longer than the event limit are
     * dropped whole instead of cut.
     */
    private static final int MAX_LOG_LINE_CHARS = 8 * 1024;
    private static final int MAX_EVENT_LINE_CHARS = 128 * 1024;

    public static final int sdkVersion = 0;

    /**
     * Null until configure runs; notConfigured and most entry points treat a non-null value as
     * "configured".
     */
    private static volatile Context appContext;

    /**
     * Created on EXEC by initStoresBody, not in configure itself. Tasks that configure posts after
     * its init task run after it, because EXEC runs tasks one at a time in order.
     */
    private static TelemetryStore eventStore, adStore, logStore, uiStore;

    static final String PREFS = "bellaren_telemetry";
    static final String PREF_UI_SAMPLE_RATE = "uiSampleRate";
    static final String PREF_WIFI_IDENTITY = "wifiIdentity";
    static final String STREAM_ADS = "ads";
    static final String STREAM_CLIENTLOG = "clientlog";
    static final String STREAM_EVENTS = "events";
    static final String STREAM_UI = "ui";
    /**
     * Single worker thread named DonkeyTelemetry; store appends, rotations and upload enqueues run
     * on it.
     */
    private static final ScheduledExecutorService EXEC =
            Executors.newSingleThreadScheduledExecutor(new TelemetryThreadFactory());
    /**
     * One counter shared by client-log lines, events and the UI trail, so their lines can be
     * ordered against each other; saved as "logseq" on each client-log rotation.
     */
    private static final AtomicInteger logSequence = new AtomicInteger(0);
    /**
     * Count of host-written client-log lines since the last rotation; zero means the buffer holds
     * only breadcrumbs and may be discarded.
     */
    private static int hostLogLines = 0;
    private static volatile long lastLogFlushTs = 0L;
    private static volatile boolean clientLogEnabled = true;
    private static String logSession = "";
    /**
     * Cap passed to rotate for the events, ads and clientlog streams; the ui stream uses
     * UI_MAX_SPOOL_BYTES instead.
     */
    private static volatile long maxSpoolBytes = 5L * 1024 * 1024;
    /**
     * False until the first event of this process has triggered a rotation attempt.
     */
    private static volatile boolean firstEventSent = false;
    /**
     * SimpleDateFormat is not thread-safe, so every use locks on this instance.
     */
    private static final SimpleDateFormat LOG_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static final NetworkWatch networkWatch = new NetworkWatch();
    private static final Object NETWORK_LOCK = new Object();
    /**
     * Guarded by NETWORK_LOCK; holds the debounced check that a newer request cancels.
     */
    private static ScheduledFuture<?> pendingNetworkCheck;
    private static volatile boolean networkEventsEnabled = true;
    /**
     * Null means not set in this process; readWifiIdentity then reads the stored preference, which
     * defaults to false.
     */
    private static volatile Boolean wifiIdentityEnabled = null;
    /**
     * Starts at a value no real handle or the "no network" 0 can equal, so the first check always
     * reports a handle change.
     */
    private static long lastNetworkHandle = Long.MIN_VALUE;
    /**
     * These three flags make repeated configure calls register the timer and callbacks only once.
     */
    private static boolean idleFlushScheduled = false;
    private static boolean connectivityRegistered = false;
    private static boolean backgroundFlushRegistered = false;
    /**
     * Created on the first configure only; later configure calls keep the existing trail and its
     * state.
     */
    private static volatile UiTrail uiTrail;

    /**
     * Callbacks the UI trail uses to write action lines into the ui store, or to delete them when
     * the process is sampled out.
     */
    private static final UiTrail.Sink UI_SINK = new UiTrail.Sink() {
        @Override
        public void purge() {
            uiStore.purge();
            // The name below is the same unique name enqueue passes for the "ui" stream, so the
            // call cancels the ui upload work.
            WorkManager.getInstance(appContext).cancelUniqueWork("donkeytelemetry_upload_ui");
            Log.i(TAG, "ui trail: sampled out, unsent ui actions deleted");
        }

        @Override
        public void write(String line) {
            uiStore.append(line);
            // Seals and enqueues the ui buffer every 50 lines, stamped with the current session.
            if (uiStore.bufferedLines() >= UI_FLUSH_COUNT) {
                sealUi(logSession, true);
            }
        }
    };

    private DonkeyTelemetry() {}

    public static void clientLog(int tag, final String line) {
        clientLog(String.valueOf(tag), line);
    }

    /**
     * Runs on EXEC. After the trail reconciles its in/out state, any batches already sealed on
     * disk are enqueued only if the trail is recording.
     */
    private static void applyUiDecision() {
        if (uiStore != null) {
            uiTrail.reconcile();
            if (uiRecording()) enqueueIfPending("ui");
        }
    }

    /**
     * UI thresholds: seal after 60 s of age or 50 lines, with a smaller 2 MiB spool cap than the
     * other streams.
     */
    private static final long UI_FLUSH_AGE_MS = 60_000L;
    private static final int UI_FLUSH_COUNT = 50;
    private static final long UI_MAX_SPOOL_BYTES = 2L * 1024 * 1024;

    /**
     * Delay before a network check runs; a newer request inside this window replaces the pending
     * one.
     */
    private static final long NETWORK_DEBOUNCE_MS = 3_000L;

    public static void trackTap(String screen, String target) {
        trackUiAction("tap", screen, target, null);
    }

    public static void clientLog(final String tag, final String line) {
        appendClientLog(tag, line, true);
    }

    public static void trackTap(String screen, String button, JSONObject metadata) {
        trackUiAction("tap", screen, button, metadata);
    }

    /**
     * replayable is true for host lines and false for connectivity breadcrumbs. Truncation
     * example: a 10,000-char line keeps its first 8,192 chars followed by "[...]".
     */
    private static void appendClientLog(final String tag, final String line, final boolean replayable) {
        if (notConfigured() || !clientLogEnabled) return;
        final String message = line.length() > MAX_LOG_LINE_CHARS
                ? line.substring(0, MAX_LOG_LINE_CHARS) + "[...]" : line;
        EXEC.execute(() -> {
            // Breadcrumbs re-check the flag on the worker thread, so disabling the log drops
            // breadcrumbs already posted; host lines already posted are still written.
            if (!replayable && !clientLogEnabled) return;
            int sequence = logSequence.incrementAndGet();
            String timestamp;
            synchronized (LOG_TS) { timestamp = LOG_TS.format(new Date()); }
            // Line layout: "<sequence> - <tag> <timestamp> #<session># <message>".
            logStore.append(sequence + " - " + tag + " " + timestamp
                    + " #" + logSession + "# " + message);
            // Counts only host lines; discardClientLogBufferBody needs this count to be zero
            // before it drops the buffer.
            if (replayable) hostLogLines++;
            if (logStore.bufferedLines() >= LOG_FLUSH_LINES
                    || logStore.bufferedBytes() >= LOG_FLUSH_BYTES) {
                rotateClientLog();
            }
        });
    }

    /**
     * Caller-side checks and value capture happen before posting, so a later setUserId or
     * trackScreen cannot change an action already taken. Failures are logged and never reach the
     * caller.
     */
    public static void trackUiAction(final String action, final String screen, final String target,
                                     final JSONObject metadata) {
        try {
            if (appContext == null) return;
            UiTrail trail = uiTrail;
            // A trail in state "out" drops actions at once; a null trail still lets the action
            // through to the worker-side check.
            if (trail != null && "out".equals(trail.state())) return;
            final String verb = UiTrail.truncate(action, UiTrail.MAX_TYPE_CHARS);
            if (verb == null || verb.isEmpty()) return;
            final long millis = System.currentTimeMillis();
            final String uid = uiUid;
            // Falls back to the last tracked screen when no screen is given.
            final String screenName = UiTrail.truncate(screen == null || screen.isEmpty() ? uiScreen : screen, UiTrail.MAX_NAME_CHARS);
            final String targetName = UiTrail.truncate(target, UiTrail.MAX_NAME_CHARS);
            final String propsJson = UiTrail.propsOrNull(metadata);
            // The action is still recorded, only without props.
            if (propsJson == null && metadata != null && metadata.length() > 0)
                Log.d(TAG, "trackUiAction: props over 1024 bytes dropped (" + verb + " " + screenName + "/" + targetName + ")");
            EXEC.execute(() -> {
                // uiStore stays null until initStoresBody has run on a cold boot, so earlier
                // actions are dropped here.
                if (uiStore == null) return;
                uiTrail.record(uid, millis, verb, screenName, targetName, propsJson);
            });
        } catch (Throwable t) {
            Log.w(TAG, "trackUiAction dropped: " + t.getMessage());
        }
    }

    /**
     * True only when a trail exists and reports state "in".
     */
    private static boolean uiRecording() {
        UiTrail trail = uiTrail;
        return trail != null && "in".equals(trail.state());
    }

    /**
     * Written on caller threads by trackScreen and setUserId; read when an action is captured.
     */
    private static volatile String uiScreen;
    private static volatile String uiUid;

    /**
     * Runs on EXEC. Adds session and the next shared sequence number to the event, then appends it
     * unless the JSON text exceeds MAX_EVENT_LINE_CHARS.
     */
    private static void recordEventAt(final String type, final long timestamp,
                                      final JSONObject payload) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", type);
            event.put("time", timestamp);
            event.put("details", payload == null ? new JSONObject() : payload);
            event.put("logsession", logSession);
            event.put("logsequence", logSequence.incrementAndGet());
            String line = event.toString();
            if (line.length() > MAX_EVENT_LINE_CHARS) {
                Log.w(TAG, "logEvent dropped oversized line (" + line.length() + " chars): " + type);
                return;
            }
            eventStore.append(line);
        } catch (JSONException e) {
            Log.w(TAG, "logEvent dropped: " + e.getMessage());
            return;
        }
        // The first event of the process is sent right away.
        if (!firstEventSent || eventStore.bufferedLines() >= EVENT_FLUSH_COUNT
                || eventStore.bufferAgeMs() >= EVENT_FLUSH_AGE_MS) {
            firstEventSent = true;
            if (eventStore.rotate(maxSpoolBytes, logSession)) enqueue("events");
        }
    }

    /**
     * Posted after a network event so that the event is sealed and uploaded without waiting for
     * the count or age threshold.
     */
    private static void rotateEventsBody() {
        if (eventStore.rotate(maxSpoolBytes, logSession)) enqueue("events");
    }

    /**
     * Each impression is rotated into a batch right after it is appended, so impressions are not
     * held back by count or age. Null currency becomes "USD"; null unit and network codes become
     * empty strings.
     */
    public static void logAdImpression(final long micros, final String currency, final int precision,
                                       final String unit, final String code) {
        if (notConfigured()) return;
        final long millis = System.currentTimeMillis();
        EXEC.execute(() -> {
            try {
                JSONObject line = new JSONObject();
                line.put("valuemicros", micros);
                line.put("currency", currency != null ? currency : "USD");
                line.put("precision", precision);
                line.put("utc_timestamp_millis", millis);
                line.put("adunitid", unit != null ? unit : "");
                line.put("network", code != null ? code : "");
                adStore.append(line.toString());
            } catch (JSONException e) {
                Log.w(TAG, "logAdImpression dropped: " + e.getMessage());
                return;
            }
            if (adStore.rotate(maxSpoolBytes, logSession)) enqueue("ads");
        });
    }

    public static void logEvent(final String type, final JSONObject payload) {
        if (notConfigured()) return;
        // The time is taken on the caller thread, so it reflects the call, not when the worker
        // gets to it.
        final long millis = System.currentTimeMillis();
        EXEC.execute(() -> recordEventAt(type, millis, payload));
    }

    // The buffer is only dropped when it holds no host-written lines.
    private static void discardClientLogBufferBody() {
        // Called when the client log is disabled; a buffer holding only breadcrumbs is dropped,
        // while one with host lines stays until the next rotation.
        if (logStore != null && hostLogLines == 0 && logStore.bufferedLines() > 0) {
            logStore.discardBuffer();
        }
    }

    static Thread newThread(Runnable job) {
        return new Thread(job, "DonkeyTelemetry");
    }

    /**
     * Runs on EXEC. The sequence is saved before rotating, and the host-line count is reset even
     * when rotate returns false.
     */
    private static void rotateClientLog() {
        prefs().edit().putInt("logseq", logSequence.get()).apply();
        hostLogLines = 0;
        if (logStore.rotate(maxSpoolBytes, logSession)) enqueue("clientlog");
    }

    /**
     * Runs on EXEC after the debounce delay. It only reports while the app is in the foreground
     * and ACCESS_NETWORK_STATE is granted. Transport checks go wifi, cellular, ethernet, then
     * "other"; no active network gives type "none" and handle 0.
     */
    private static void runNetworkCheck(String reason) {
        try {
            Context ctx = appContext;
            if (!networkEventsEnabled || ctx == null || eventStore == null || !inForeground()) return;
            if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) return;
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            boolean vpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            String type = "none";
            long handle = 0;
            if (caps != null) {
                type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                        : "other";
                handle = network.getNetworkHandle();
            }
            String bssid = null;
            String ssid = null;
            // Wi-Fi identity is only read for wifi networks; readWifiIdentity can still return
            // null.
            if ("wifi".equals(type)) {
                String[] identity = readWifiIdentity(ctx);
                if (identity != null) {
                    bssid = identity[0];
                    ssid = identity[1];
                }
            }
            // networkWatch decides whether this observation is a change worth reporting and
            // returns the event body, or null; the last argument says whether the network handle
            // differs from the previous check.
            JSONObject edge = networkWatch.observe(type, vpn, bssid, ssid, reason,
                    handle != lastNetworkHandle);
            lastNetworkHandle = handle;
            if (edge != null) {
                // logEvent posts recordEventAt to EXEC behind this running task, and the rotation
                // posted next runs after it, so the network event is in the buffer when
                // rotateEventsBody runs.
                logEvent("bellaren_network", edge);
                EXEC.execute(DonkeyTelemetry::rotateEventsBody);
            }
        } catch (Throwable t) {
            Log.w(TAG, "network check failed: " + t.getMessage());
        }
    }

    private static void scheduleIdleAgeFlush() {
        if (idleFlushScheduled) return;
        idleFlushScheduled = true;
        // First run after 30 s, then 30 s after each run ends.
        EXEC.scheduleWithFixedDelay(DonkeyTelemetry::flushIdleAgeBody, 30, 30, TimeUnit.SECONDS);
    }

    // Debounced: a newer request replaces a pending one.
    private static void scheduleNetworkCheck(final String reason) {
        if (!networkEventsEnabled || appContext == null) return;
        synchronized (NETWORK_LOCK) {
            Future<?> prior = pendingNetworkCheck;
            if (prior != null) prior.cancel(false);
            pendingNetworkCheck = EXEC.schedule(() -> runNetworkCheck(reason),
                    NETWORK_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Does nothing on an empty buffer. When the trail has a rate, a meta line with it is appended
     * before rotating under the given session. initStoresBody passes enqueue false because its
     * applyUiDecision call enqueues pending ui batches only if recording.
     */
    private static void sealUi(final String session, final boolean enqueue) {
        if (uiStore == null || uiStore.bufferedLines() == 0) return;
        Double sealRate = uiTrail.rate();
        if (sealRate != null) uiStore.append(UiTrail.sealMetaLine(sealRate));
        if (uiStore.rotate(UI_MAX_SPOOL_BYTES, session) && enqueue) enqueue("ui");
    }

    /**
     * These setters write to the preferences file through prefs(), which reads appContext.
     */
    public static void setBaseUrl(final String baseUrl) {
        prefs().edit().putString("baseUrl",
                baseUrl != null ? baseUrl : DEFAULT_BASE_URL).apply();
    }

    public static void setBuild(final int buildId) {
        prefs().edit().putString("build", String.valueOf(buildId)).apply();
    }

    /**
     * Disabling takes effect at once for new calls; the pending buffer is dropped on EXEC only if
     * it holds no host lines.
     */
    public static void setClientLogEnabled(final boolean enabled) {
        clientLogEnabled = enabled;
        if (!enabled && appContext != null) {
            EXEC.execute(DonkeyTelemetry::discardClientLogBufferBody);
        }
    }

    /** Stores one envelope extra; a null value removes it. */
    public static void setEnvelopeExtra(final String key, final String value) {
        try {
            String stored = prefs().getString("extras", null);
            JSONObject all = stored == null ? new JSONObject() : new JSONObject(stored);
            if (value == null) all.remove(key); else all.put(key, value);
            prefs().edit().putString("extras", all.toString()).apply();
        } catch (JSONException ignored) {}
    }

    public static void setFingerprint(final String value) {
        prefs().edit().putString("fingerprint", value != null ? value : "").apply();
    }

    /** An empty session is ignored. */
    public static void setLogSession(final String session) {
        // Before configure the value is kept only in memory, and configure replaces logSession
        // with a new random one.
        if (session.isEmpty()) return;
        logSession = session;
        if (appContext != null) prefs().edit().putString("logsession", session).apply();
    }

    /** Overrides the spool cap; negative values become 0. */
    public static void setMaxSpoolBytes(final long maxBytes) {
        maxSpoolBytes = Math.max(0L, maxBytes);
    }

    public static void setNetworkEventsEnabled(final boolean enabled) {
        // Checked both when a check is scheduled and when it runs, so disabling also stops a check
        // that is already pending.
        networkEventsEnabled = enabled;
    }

    public static void setResource(final String resource) {
        prefs().edit().putString("resource", resource != null ? resource : "").apply();
    }

    /** Clamps and persists the ui sample rate, then reapplies the trail decision. */
    public static void setUiSampleRate(final double rate) {
        // The clamped rate is stored as a string; persistedUiSampleRate reads it back when the
        // next cold boot creates the trail.
        if (notConfigured()) return;
        final double clamped = UiTrail.clampRate(rate);
        prefs().edit().putString(PREF_UI_SAMPLE_RATE, Double.toString(clamped)).apply();
        UiTrail trail = uiTrail;
        if (trail != null) {
            trail.setRate(clamped);
            EXEC.execute(DonkeyTelemetry::applyUiDecision);
        }
    }

    public static void setUserId(final String userId) {
        // Ids are compared after normalizing, and a null incoming id never counts as a change. The
        // raw id is stored and passed to the trail, while uiUid keeps the normalized form.
        // Before configure there are no preferences: the id is kept in memory and configure
        // stores it.
        String incoming = UiTrail.normalizeUid(userId);
        String prior = appContext == null ? uiUid : UiTrail.normalizeUid(prefs().getString("uid", null));
        boolean userChanged = incoming != null && !incoming.equals(prior);
        if (appContext != null) prefs().edit().putString("uid", userId).apply();
        // A network check is scheduled only when the id changed and networkWatch reports that the
        // change matters.
        if (userChanged && networkWatch.userChanged()) scheduleNetworkCheck("user");
        uiUid = UiTrail.normalizeUid(userId);
        UiTrail trail = uiTrail;
        if (trail != null) {
            trail.setUid(userId);
            EXEC.execute(DonkeyTelemetry::applyUiDecision);
        }
    }

    public static void setUsername(final String username) {
        prefs().edit().putString("username", username != null ? username : "").apply();
    }

    /**
     * Returns {BSSID id, SSID id} only when wifi identity is enabled, the in-memory value winning
     * over the stored one, and both ACCESS_FINE_LOCATION and ACCESS_WIFI_STATE are granted;
     * otherwise returns null.
     */
    private static String[] readWifiIdentity(Context ctx) {
        Boolean enabled = wifiIdentityEnabled;
        if (!(enabled != null ? enabled : prefs().getBoolean(PREF_WIFI_IDENTITY, false))) {
            return null;
        }
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null) return null;
        String bssid = NetworkWatch.wifiId(info.getBSSID());
        // The SSID is read only when the BSSID yields an id.
        if (bssid == null) return null;
        return new String[]{bssid, NetworkWatch.ssidId(NetworkWatch.cleanAndroidSsid(info.getSSID()))};
    }

    public static void setWifiIdentityEnabled(final boolean enabled) {
        // Before configure the value lives only in memory; configure then saves it to the
        // preferences.
        wifiIdentityEnabled = enabled;
        if (appContext != null) {
            prefs().edit().putBoolean(PREF_WIFI_IDENTITY, enabled).apply();
        }
    }

    public static void trackScreen(final String name) {
        if (appContext == null) return;
        // uiScreen is set before the action is recorded, so later actions without a screen inherit
        // it.
        uiScreen = UiTrail.truncate(name, UiTrail.MAX_NAME_CHARS);
        trackUiAction("screen", name, null, null);
    }

    /**
     * May be called more than once: each call starts a new session and posts a new init task,
     * while the trail, timer and callbacks are set up only on the first call.
     */
    public static void configure(Context context, String app) {
        appContext = context.getApplicationContext();
        // Read before it is overwritten below, so leftovers can be sealed under the previous run's
        // session.
        String previousSession = prefs().getString("logsession", "");
        logSession = randomSession();
        prefs().edit().putString("app", app).putString("logsession", logSession).apply();
        if (wifiIdentityEnabled != null) {
            prefs().edit().putBoolean(PREF_WIFI_IDENTITY, wifiIdentityEnabled).apply();
        }
        // Keeps and stores an id already held in memory, otherwise loads the stored one.
        if (uiUid == null) {
            uiUid = UiTrail.normalizeUid(prefs().getString("uid", null));
        } else {
            prefs().edit().putString("uid", uiUid).apply();
        }
        final boolean coldBoot = uiTrail == null;
        if (coldBoot) {
            uiTrail = new UiTrail(app, UI_SINK, logSequence, persistedUiSampleRate(prefs()), uiUid);
        }
        EXEC.execute(() -> initStoresBody(previousSession, coldBoot));
        registerBackgroundFlush(context);
        scheduleIdleAgeFlush();
        registerConnectivityBreadcrumb(context);
        scheduleNetworkCheck("start");
        Log.i(TAG, "configured for app=" + app + " session=" + logSession);
    }

    // Leftover buffers are sealed under the session of the previous run.
    private static void initStoresBody(String previousSession, boolean coldBoot) {
        // Runs on EXEC. Leftover buffers are sealed under previousSession; then batches from either
        // this sealing or earlier runs are enqueued.
        eventStore = new TelemetryStore(appContext, STREAM_EVENTS);
        adStore = new TelemetryStore(appContext, STREAM_ADS);
        logStore = new TelemetryStore(appContext, STREAM_CLIENTLOG);
        if (eventStore.bufferedLines() > 0) eventStore.rotate(maxSpoolBytes, previousSession);
        if (adStore.bufferedLines() > 0) adStore.rotate(maxSpoolBytes, previousSession);
        if (logStore.bufferedLines() > 0) logStore.rotate(maxSpoolBytes, previousSession);
        enqueueIfPending("events");
        enqueueIfPending("ads");
        enqueueIfPending("clientlog");
        // The ui store is created only on the first configure, then leftovers are sealed without
        // enqueueing, and the sampling decision is applied.
        if (coldBoot) {
            uiStore = new TelemetryStore(appContext, STREAM_UI);
            if (uiStore.bufferedLines() > 0) sealUi(previousSession, false);
            applyUiDecision();
        }
    }

    /**
     * Builds an upload request for TelemetryUploadWorker with the stream name as input data and
     * tag "donkeytelemetry_<stream>", then submits it under the unique name
     * "donkeytelemetry_upload_<stream>", so all requests for one stream share that name.
     */
    private static void enqueue(String stream) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(TelemetryUploadWorker.class);
        Set<Constraints.ContentUriTrigger> triggers = new LinkedHashSet<>();
        Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggers);
        builder.setConstraints(constraints);
        HashMap<String, Object> map = new HashMap<>();
        map.put("stream", stream);
        Data input = new Data(map);
        builder.setInputData(input);
        builder.setInitialDelay(10000L, TimeUnit.MILLISECONDS);
        builder.addTag("donkeytelemetry_" + stream);
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(appContext).enqueueUniqueWork("donkeytelemetry_upload_" + stream,
                ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    private static void enqueueIfPending(String stream) {
        // Enqueues only when the stream already has sealed batches on disk.
        if (!TelemetryStore.listBatches(appContext, stream).isEmpty()) {
            enqueue(stream);
        }
    }

    public static boolean isUiTrailRecording() {
        return uiRecording();
    }

    private static void flushIdleAgeBody() {
        // Catching everything keeps the fixed-delay timer alive, since a scheduled task that
        // throws is not run again.
        try {
            if (eventStore != null && eventStore.bufferedLines() > 0
                    && eventStore.bufferAgeMs() >= EVENT_FLUSH_AGE_MS
                    && eventStore.rotate(maxSpoolBytes, logSession)) {
                enqueue("events");
            }
            // The ui buffer is sealed by age only while the trail is recording.
            if (uiRecording() && uiStore != null && uiStore.bufferedLines() > 0
                    && uiStore.bufferAgeMs() >= UI_FLUSH_AGE_MS) {
                sealUi(logSession, true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "idle age flush failed: " + t.getMessage());
        }
    }

    private static boolean inForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance numbers mean more important, so this is true for foreground and visible
        // processes.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static void flush() {
        if (notConfigured()) return;
        EXEC.execute(DonkeyTelemetry::flushBody);
    }

    /**
     * Runs on EXEC. The client log is always rotated, which also saves the sequence and resets the
     * host-line count; the ui buffer is sealed only while recording.
     */
    private static void flushBody() {
        if (eventStore.rotate(maxSpoolBytes, logSession)) enqueue("events");
        if (adStore.rotate(maxSpoolBytes, logSession)) enqueue("ads");
        rotateClientLog();
        if (uiRecording()) sealUi(logSession, true);
    }

    public static void flushClientLog() {
        if (notConfigured() || !clientLogEnabled) return;
        long now = System.currentTimeMillis();
        // Example: calls at 0 s and 3 s post one rotation; a call at 6 s posts another.
        if (now - lastLogFlushTs < LOG_FLUSH_THROTTLE_MS) return;
        lastLogFlushTs = now;
        EXEC.execute(DonkeyTelemetry::rotateClientLog);
    }

    public static String getLogSession() {
        return logSession;
    }

    /** "in", "out" or "pending". */
    public static String getUiTrailState() {
        UiTrail trail = uiTrail;
        return trail == null ? "pending" : trail.state();
    }

    private static boolean notConfigured() {
        if (appContext == null) {
            Log.w(TAG, "call ignored: configure() not called");
            return true;
        }
        return false;
    }

    public static Double persistedUiSampleRate(SharedPreferences preferences) {
        // Returns null when no rate is stored or the stored text does not parse; otherwise the
        // clamped value.
        String stored = preferences.getString(PREF_UI_SAMPLE_RATE, null);
        if (stored == null) return null;
        try {
            return UiTrail.clampRate(Double.parseDouble(stored));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String randomSession() {
        // Six characters from a 62-symbol alphabet give 62^6, about 5.7 × 10^10, possible
        // sessions.
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            builder.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .charAt(random.nextInt(62)));
        }
        return builder.toString();
    }

    // Checks the network when the app comes to the foreground and flushes when it leaves it.
    private static void registerBackgroundFlush(Context context) {
        // Registration needs the application context to be an Application; otherwise no
        // lifecycle-driven checks or flushes happen.
        if (backgroundFlushRegistered || !(context.getApplicationContext() instanceof Application)) return;
        backgroundFlushRegistered = true;
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Number of started activities not yet stopped.
            private int started = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment means the check runs only when no activity was started
                // before, i.e. on entering the foreground.
                if (started++ <= 0) {
                    scheduleNetworkCheck("foreground");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reset to 0 so an unmatched stop cannot push the count negative; the last stop
                // flushes every stream.
                if (--started <= 0) {
                    started = 0;
                    flush();
                }
            }
        });
    }

    /**
     * Each default-network gain or loss writes a non-replayable breadcrumb and schedules a
     * debounced network check; registration failures are only logged.
     */
    private static void registerConnectivityBreadcrumb(Context context) {
        if (connectivityRegistered) return;
        connectivityRegistered = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        appendClientLog("1", "CONNECTIVITY reachable", false);
                        scheduleNetworkCheck("change");
                    }

                    @Override
                    public void onLost(Network network) {
                        appendClientLog("1", "CONNECTIVITY unreachable", false);
                        scheduleNetworkCheck("change");
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "connectivity breadcrumb unavailable: " + t.getMessage());
        }
    }
}
