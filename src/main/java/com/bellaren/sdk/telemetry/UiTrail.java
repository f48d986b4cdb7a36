/*
 * Decides per user whether UI actions are recorded, by hashing app and uid with 32-bit FNV-1a into
 * a bucket in [0, 1) and comparing it with a sample rate. Until both rate and uid are known the
 * state is pending and actions wait in an in-memory queue of at most 200. record calls reconcile
 * first, which sends queued actions to the sink once the state is in, drops them when it is out,
 * and purges the sink after a switch to out. uid, rate and the purge flag are changed under lock;
 * state is volatile so it can be read without the lock. Static helpers build each action, a seal
 * line and the upload envelope.
 */
package com.bellaren.sdk.telemetry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UiTrail {

    public interface Sink {
        void write(String line);

        void purge();
    }

    static final int PENDING_MAX = 200;

    /**
     * Lines carrying this key are metadata: envelope takes the sample rate from them and does not
     * send them as actions.
     */
    static final String SEAL_META = "_seal";

    /**
     * 32-bit FNV-1a offset basis and prime; dividing by 2^32 maps a hash into [0, 1).
     */
    private static final long FNV_OFFSET = 2166136261L;
    private static final long FNV_PRIME = 16777619L;
    private static final double TWO_POW_32 = 4294967296.0;

    private final Object lock = new Object();

    private final String app;
    private final Sink sink;
    private final AtomicInteger sequence;

    private String uid;
    private Double rate;

    private volatile String state;

    private boolean purgeRequested = false;

    private final ArrayDeque<JSONObject> pending = new ArrayDeque<>();

    private long lastActionTs = 0;

    public UiTrail(String app, Sink sink, AtomicInteger sequence,
                   Double initialRate, String initialUid) {
        this.app = app;
        this.sink = sink;
        this.sequence = sequence;

        // Starting as pending means an initial decision of out still counts as a switch to out and
        // sets purgeRequested.
        this.state = PENDING;
        synchronized (lock) {
            this.rate = initialRate == null ? null : clampRate(initialRate);
            this.uid = normalizeUid(initialUid);
            redecideLocked();
        }
    }

    public Double rate() {
        synchronized (lock) {
            return rate;
        }
    }

    public String state() {
        return state;
    }

    public void setRate(double newRate) {
        synchronized (lock) {
            rate = clampRate(newRate);
            redecideLocked();
        }
    }

    public void setUid(String newUid) {
        synchronized (lock) {
            uid = normalizeUid(newUid);
            redecideLocked();
        }
    }

    private void redecideLocked() {
        String decision = decide(app, uid, rate);
        // The purge is requested only on the switch into out, so it runs once per switch.
        if (OUT.equals(decision) && !OUT.equals(state)) {
            purgeRequested = true;
        }
        state = decision;
    }

    public boolean reconcile() {
        boolean drop;
        String stateSnap;
        String uidSnap;
        Double rateSnap;
        // Values are copied under the lock and the sink is called outside it.
        synchronized (lock) {
            drop = purgeRequested;
            purgeRequested = false;
            stateSnap = state;
            uidSnap = uid;
            rateSnap = rate;
        }
        if (drop) {
            pending.clear();
            sink.purge();
        }
        if (OUT.equals(stateSnap)) {
            pending.clear();
            return drop;
        }
        if (IN.equals(stateSnap)) {
            JSONObject action;
            // Each queued action is decided again for its own uid, or the current uid if it has
            // none, so an action from another user who samples out is dropped.
            while ((action = pending.pollFirst()) != null) {
                String ownerUid = action.optString("uid", "");
                if (ownerUid.isEmpty()) ownerUid = uidSnap;
                if (!IN.equals(decide(app, ownerUid, rateSnap))) continue;
                try {
                    action.put("uid", ownerUid);
                } catch (JSONException ignored) {}
                sink.write(action.toString());
            }
        }
        return drop;
    }

    public void record(String effectiveUid, long ts, String type, String screen,
                       String control, String propsJson) {

        reconcile();
        String current = state;
        if (OUT.equals(current)) return;

        // Gap since the previous action: 0 for the first, and 0 if the clock went back; for
        // example ts 1000 after 400 gives 600.
        long prev = lastActionTs == 0 ? 0 : Math.max(0, ts - lastActionTs);
        lastActionTs = ts;

        JSONObject action;
        try {
            action = buildAction(normalizeUid(effectiveUid),
                    sequence.incrementAndGet(), ts, prev,
                    type, screen, control, propsJson);
        } catch (JSONException e) {

            return;
        }

        if (IN.equals(current)) {
            if (!action.has("uid")) {
                String currentUid;
                synchronized (lock) {
                    currentUid = uid;
                }
                try {
                    action.put("uid", currentUid);
                } catch (JSONException ignored) {}
            }
            sink.write(action.toString());
        } else {

            // When full, the oldest queued action is dropped to make room.
            if (pending.size() >= PENDING_MAX) {
                pending.pollFirst();
            }
            pending.addLast(action);
        }
    }

    public int pendingCount() {
        return pending.size();
    }

    /**
     * NaN and negatives become 0 and values above 1 become 1, so rate 0 puts every user out and
     * rate 1 puts every user in.
     */
    public static double clampRate(double rate) {
        if (Double.isNaN(rate) || rate < 0) return 0.0;
        if (rate > 1) return 1.0;
        return rate;
    }

    public static String normalizeUid(String raw) {
        // Null, empty and "0" all mean no user, which keeps the decision pending.
        return raw == null || raw.isEmpty() || "0".equals(raw) ? null : raw;
    }

    public static long fnv1a32(String input) {
        long hash = FNV_OFFSET;
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            // The mask keeps the low 32 bits after each multiply; a 32-bit value times the 24-bit
            // prime fits in a long, so nothing is lost before masking.
            hash ^= (b & 0xffL);
            hash = (hash * FNV_PRIME) & 0xffffffffL;
        }
        return hash;
    }

    public static double bucket(String appId, String uid) {
        return fnv1a32(appId + ":" + uid) / TWO_POW_32;
    }

    public static String decide(String app, String uid, Double rate) {
        String normalizedUid = normalizeUid(uid);
        if (rate == null || normalizedUid == null) return PENDING;
        // For example a bucket of 0.3 with rate 0.25 is out, and with rate 0.5 is in.
        return bucket(app, normalizedUid) < clampRate(rate) ? IN : OUT;
    }

    public static String truncate(String value, int max) {
        if (value == null || value.length() <= max) return value;
        int end = max;
        // Drops a high surrogate at the cut so a surrogate pair is never split.
        if (Character.isHighSurrogate(value.charAt(end - 1))) end -= 1;
        return value.substring(0, end);
    }

    public static String propsOrNull(JSONObject props) {
        // Empty props and props over MAX_PROPS_BYTES in UTF-8 both give null, so they are left out
        // of the action.
        if (props == null || props.length() == 0) return null;
        String json = props.toString();
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_PROPS_BYTES) return null;
        return json;
    }

    public static JSONObject buildAction(String uid, int seq, long ts, long prev,
                                         String type, String screen, String control,
                                         String propsJson) throws JSONException {
        JSONObject action = new JSONObject();
        // Empty uid, screen and control are left out; an empty props object is left out too.
        if (uid != null && !uid.isEmpty()) action.put("uid", uid);
        action.put("seq", seq);
        action.put("t", ts);
        action.put("prev", prev);
        action.put("type", type);
        if (screen != null && !screen.isEmpty()) action.put("screen", screen);
        if (control != null && !control.isEmpty()) action.put("control", control);
        if (propsJson != null) {
            JSONObject props = new JSONObject(propsJson);
            if (props.length() > 0) action.put("props", props);
        }
        return action;
    }

    public static String sealMetaLine(double sealRate) {
        try {
            JSONObject seal = new JSONObject()
                    .put(SEAL_META, new JSONObject().put("samplerate", sealRate));
            return seal.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static JSONObject envelope(String app, String clientfinger, String logsession,
                                      String appversion, String sdkversion,
                                      Double rate, List<String> actionLines)
            throws JSONException {
        JSONArray actions = new JSONArray();
        Double sealRate = null;
        // Lines that do not parse, such as a partly written last line, are skipped.
        for (String line : actionLines) {
            JSONObject action;
            try {
                action = new JSONObject(line);
            } catch (JSONException torn) {
                continue;
            }
            JSONObject seal = action.optJSONObject(SEAL_META);
            if (seal != null) { 
                // If there are several seal lines, the last one with a sample rate wins, and it
                // replaces the rate passed in.
                if (seal.has("samplerate")) sealRate = seal.getDouble("samplerate");
                continue;
            }
            if (!action.has("type")) continue; 
            actions.put(action);
        }
        // Null when no line held an action, so no empty envelope is built.
        if (actions.length() == 0) return null;
        if (sealRate != null) rate = sealRate; 

        JSONObject env = new JSONObject();
        env.put("type", "ui");
        env.put("app", app);
        env.put("os", "android");
        env.put("clientfinger", clientfinger);
        env.put("logsession", logsession);
        if (appversion != null && !appversion.isEmpty()) env.put("build", appversion);
        env.put("sdkversion", sdkversion);
        if (rate != null) env.put("samplerate", rate);
        env.put("actions", actions);
        return env;
    }

    static final String IN = "in";
    static final String OUT = "out";
    static final String PENDING = "pending";

    static final int MAX_PROPS_BYTES = 1024;

    static final int MAX_TYPE_CHARS = 32;

    static final int MAX_NAME_CHARS = 100;
}
