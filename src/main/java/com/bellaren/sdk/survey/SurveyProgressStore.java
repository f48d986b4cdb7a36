/*
 * Persists a survey's current page index and answers in private SharedPreferences as one JSON
 * string per caller-supplied key, and reads them back as a Progress. save writes an object holding
 * the page index and an answers object, load parses it back, and clear removes the entry. A null
 * or empty key makes all three do nothing, and load returns null for it. Values are narrowed on
 * save to strings, string lists, integers and booleans, so load may return different types than
 * were saved.
 */
package com.bellaren.sdk.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyProgressStore {

    private static final String PREFS = "bellaren_survey_progress";
    private static final String KEY_PAGE = "pageIndex";
    private static final String KEY_ANSWERS = "answers";
    private static final String TAG = "SurveyProgressStore";

    private final SharedPreferences prefs;

    public SurveyProgressStore(Context context) {
        // Preferences are opened from the application context under one fixed file name, so every
        // instance reads and writes the same entries.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(String key, int pageIndex, Map<String, Object> answers) {
        if (key == null || key.isEmpty()) return;
        try {
            JSONObject root = new JSONObject();
            root.put(KEY_PAGE, pageIndex);

            JSONObject answersJson = new JSONObject();
            if (answers != null) {
                for (Map.Entry<String, Object> entry : answers.entrySet()) {
                    Object value = entry.getValue();
                    // Only ArrayList values become JSON arrays, each item stored as its string
                    // form, e.g. [1, 2] saves as ["1","2"]; other List types fall through to
                    // toString below.
                    if (value instanceof ArrayList) {
                        JSONArray arr = new JSONArray();
                        for (Object item : (ArrayList<?>) value) {
                            arr.put(String.valueOf(item));
                        }
                        answersJson.put(entry.getKey(), arr);
                    } else if (value instanceof Integer || value instanceof Boolean || value instanceof String) {
                        answersJson.put(entry.getKey(), value);
                    } else if (value != null) {
                        // Anything else, e.g. a Double 2.5 or a Long, is saved as its text, "2.5",
                        // and loads back as a String.
                        answersJson.put(entry.getKey(), value.toString());
                    }
                }
            }
            root.put(KEY_ANSWERS, answersJson);

            // apply() writes in the background and reports no failure, so only exceptions raised
            // while building the JSON reach the catch.
            prefs.edit().putString(key, root.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save survey progress: " + e.getMessage());
        }
    }

    public Progress load(String key) {
        if (key == null || key.isEmpty()) return null;
        String raw = prefs.getString(key, null);
        if (raw == null) return null;
        try {
            JSONObject root = new JSONObject(raw);
            // A missing page index falls back to 0.
            int pageIndex = root.optInt(KEY_PAGE, 0);
            Map<String, Object> answers = new HashMap<>();
            JSONObject answersJson = root.optJSONObject(KEY_ANSWERS);
            if (answersJson != null) {
                Iterator<String> it = answersJson.keys();
                while (it.hasNext()) {
                    String answerKey = it.next();
                    Object value = answersJson.get(answerKey);
                    // Arrays come back as ArrayList<String>, matching the string items save
                    // writes, so a list of numbers returns as strings.
                    if (value instanceof JSONArray) {
                        ArrayList<String> list = new ArrayList<>();
                        JSONArray arr = (JSONArray) value;
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(arr.optString(i));
                        }
                        answers.put(answerKey, list);
                    } else {
                        // Other values keep whatever type org.json parsed them as.
                        answers.put(answerKey, value);
                    }
                }
            }
            return new Progress(pageIndex, answers);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load survey progress: " + e.getMessage());
            return null;
        }
    }

    public void clear(String key) {
        if (key == null || key.isEmpty()) return;
        prefs.edit().remove(key).apply();
    }

    /**
     * Result of load: the saved page index and a new HashMap of the restored answers.
     */
    public static class Progress {
        public final int pageIndex;
        public final Map<String, Object> answers;

        public Progress(int pageIndex, Map<String, Object> answers) {
            this.pageIndex = pageIndex;
            this.answers = answers;
        }
    }
}
