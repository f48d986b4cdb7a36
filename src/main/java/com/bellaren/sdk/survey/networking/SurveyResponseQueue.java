package com.bellaren.sdk.survey.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Durable FIFO of failed survey-response submissions.
 *
 * When a submit request fails (offline / transport error), the exact request body is
 * enqueued here instead of being lost, so it can later be re-sent as-is.
 *
 * Stored in SharedPreferences as a JSON array of request bodies.
 */
public class SurveyResponseQueue {

    private static final String TAG = "SurveyResponseQueue";
    private static final String PREFS = "bellaren_survey_queue";
    private static final String KEY = "pending_responses";
    /**
     * With 50 entries stored, the next enqueue drops the oldest.
     */
    private static final int MAX_ENTRIES = 50;

    private final SharedPreferences prefs;

    public SurveyResponseQueue(Context context) {
        // Takes the application context, so the Context passed in is not retained. Locking is per
        // instance, and every queue uses the same preferences key.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private JSONArray load() {
        try {
            // A stored value that is not a JSON array reads as empty, and the next save overwrites
            // it.
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void save(JSONArray array) {
        // apply writes to disk in the background, but a later load in this process already sees
        // the new value.
        prefs.edit().putString(KEY, array.toString()).apply();
    }

    /** Append a request body, dropping the oldest entries beyond MAX_ENTRIES. */
    public synchronized void enqueue(String requestBody) {
        // Null or empty bodies are ignored and never stored.
        if (requestBody == null || requestBody.isEmpty()) return;
        JSONArray arr = load();
        arr.put(requestBody);
        if (arr.length() > MAX_ENTRIES) {
            JSONArray trimmed = new JSONArray();
            // With 51 entries, i runs from 1 to 50, keeping the newest 50 in order.
            for (int i = arr.length() - MAX_ENTRIES; i < arr.length(); i++) trimmed.put(arr.optString(i));
            arr = trimmed;
        }
        save(arr);
        Log.i(TAG, "Queued survey response for retry (" + arr.length() + " pending)");
    }

    public synchronized boolean isEmpty() {
        return load().length() == 0;
    }

    /** Snapshot of all queued bodies in FIFO order (oldest first). */
    public synchronized List<String> snapshot() {
        JSONArray arr = load();
        List<String> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            // Non-string or empty entries are skipped, so they are never resent.
            String body = arr.optString(i, null);
            if (body != null && !body.isEmpty()) out.add(body);
        }
        return out;
    }

    /** Remove the first occurrence of the given body (after a successful flush). */
    public synchronized void remove(String requestBody) {
        JSONArray arr = load();
        JSONArray kept = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < arr.length(); i++) {
            String body = arr.optString(i);
            // Only the first match is dropped; later identical bodies stay queued.
            if (!removed && body.equals(requestBody)) {
                removed = true;
                continue;
            }
            kept.put(body);
        }
        save(kept);
    }
}
