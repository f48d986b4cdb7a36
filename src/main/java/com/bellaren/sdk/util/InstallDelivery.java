/*
 * Keeps a durable outbox of install events in shared preferences and hands each one to WorkManager
 * for upload. enqueue builds one JSON payload for each first-install time and phase, stores it
 * under a prefixed key and then schedules it. resume schedules every stored payload again, for
 * example after a process restart. acknowledge marks a key as delivered and deletes its payload.
 * The public methods synchronize on the class, so the read-check-write steps on preferences never
 * interleave, and the key is sent in the work input so it can be matched to acknowledge's key
 * argument.
 */
package com.bellaren.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.workers.AdEventReportWorker;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class InstallDelivery {
    /**
     * resume treats every String entry that starts with this prefix as a pending payload, so the
     * boolean "_ack" entries sharing the prefix fail the type check and are skipped.
     */
    private static final String PREFIX = "install_outbox_v2_";

    private InstallDelivery() {}

    public static synchronized void enqueue(Context context, String clientToken, String userId,
        String impressionHash, String referrerRaw, long clickTs, long beginTs) {
        try {
            long firstInstallTime = InstallReferrerReporter.firstInstallTime(context);
            // The phase splits a launch without a hash from one with a hash; for example, first
            // install time 12345 with a hash gives the key "install_outbox_v2_12345_attributed".
            String phase = impressionHash == null || impressionHash.isEmpty() ? "initial" : "attributed";
            String key = PREFIX + firstInstallTime + "_" + phase;
            SharedPreferences prefs = prefs(context);
            // Once a key is acknowledged, the same install and phase are never queued again.
            if (prefs.getBoolean(key + "_ack", false)) return;
            String json = prefs.getString(key, null);
            JSONObject payload;
            if (json == null) {
                String installationKey = "installation_id_" + firstInstallTime;
                String installationId = prefs.getString(installationKey, null);
                // The installation id is created once per first-install time and committed
                // synchronously before use; if that commit fails, nothing is queued and a later
                // call tries again.
                if (installationId == null) {
                    installationId = java.util.UUID.randomUUID().toString();
                    if (!prefs.edit().putString(installationKey, installationId).commit()) return;
                }
                payload = new JSONObject();
                payload.put("event_id", java.util.UUID.randomUUID().toString());
                payload.put("sdk_version", "1.0.81");
                payload.put("sdk_version_number", String.valueOf(131));
                payload.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                payload.put("installation_id", installationId);
                payload.put("client_token", clientToken);
                payload.put("user_id", userId);
                payload.put("impression_hash", impressionHash);
                // The referrer is capped at 2000 characters; with org.json, putting a null value
                // removes the key, so a null referrer, user id or hash is simply absent from the
                // payload.
                payload.put("install_referrer", referrerRaw == null ? null : referrerRaw.substring(0, Math.min(2000, referrerRaw.length())));
                payload.put("referrer_click_ts", clickTs);
                payload.put("install_begin_ts", beginTs);
                payload.put("first_install_time_ms", firstInstallTime);
                payload.put("timestamp", System.currentTimeMillis());
                // No hash gives "unattributed", a hash without a referrer gives "deferred_link",
                // and a hash with a referrer gives "play_referrer".
                payload.put("attribution_method", impressionHash == null || impressionHash.isEmpty() ? "unattributed" : referrerRaw == null ? "deferred_link" : "play_referrer");
                // The payload is persisted before it is scheduled, so resume can replay it if the
                // process dies; if the commit fails, nothing is scheduled.
                if (!prefs.edit().putString(key, payload.toString()).commit()) return;
                DonkeyAdSdk.reportAttributionStage("install_report_queued", impressionHash);
            } else {
                // Reusing the stored payload keeps event_id and timestamp stable, so the unique
                // work name below matches the earlier request.
                payload = new JSONObject(json);
            }
            schedule(context, key, payload);
        } catch (Exception e) {
            Log.e("InstallDelivery", "Could not queue install", e);
        }
    }

    public static synchronized void resume(Context context) {
        Map<String, ?> all = prefs(context).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getKey().startsWith(PREFIX) && entry.getValue() instanceof String) {
                try { schedule(context, entry.getKey(), new JSONObject((String) entry.getValue())); }
                catch (Exception e) { Log.e("InstallDelivery", "Could not replay install", e); }
            }
        }
    }

    /**
     * Setting the ack flag and removing the payload happen in one commit; for the initial phase it
     * also records the values that InstallReferrerReporter.reportIfFirstLaunch checks before
     * reporting again.
     */
    public static synchronized void acknowledge(Context context, String key, long firstInstallTime) {
        if (key == null) return;
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(key + "_ack", true).remove(key);
        if (key.endsWith("_initial")) editor.putBoolean("install_reported", true).putLong("install_reported_first_install_time", firstInstallTime);
        editor.commit();
    }

    private static void schedule(Context context, String key, JSONObject payload) {
        Map<String, Object> input = new HashMap<>();
        input.put("install_delivery_key", key);
        input.put("event_type", "install");
        // String fields are copied only when present, so keys that were dropped as null stay out
        // of the work Data.
        for (String field : new String[]{"client_token","user_id","impression_hash","install_referrer","event_id","installation_id","attribution_method","sdk_version","sdk_version_number","app_version"}) {
            if (payload.has(field)) input.put(field, payload.optString(field));
        }
        // Numeric fields are always copied; optLong gives 0 for a missing field.
        for (String field : new String[]{"timestamp","referrer_click_ts","install_begin_ts","first_install_time_ms"}) {
            input.put(field, payload.optLong(field));
        }
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AdEventReportWorker.class);
        Data inputData = new Data(input);
        builder.setInputData(inputData);
        Set triggers = new LinkedHashSet<>();
        // The only requirement set is a connected network.
        Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggers);
        builder.setConstraints(constraints);
        builder.setInitialDelay(30L, TimeUnit.SECONDS);
        OneTimeWorkRequest request = builder.build();
        // Unique work named after event_id with KEEP means repeated enqueue or resume calls for
        // one payload do not add a duplicate while that work is still pending.
        WorkManager.getInstance(context).enqueueUniqueWork("install_" + payload.optString("event_id"), ExistingWorkPolicy.KEEP, request);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE);
    }
}
