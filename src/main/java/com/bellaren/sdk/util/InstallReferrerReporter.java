/*
 * Reads the Play install referrer once per install and passes its impression hash, raw referrer
 * and timestamps to the SDK's install reporting. The package's first install time, stored once
 * reporting is acknowledged, marks an install as done, so a new install with a different first
 * install time is reported again. The referrer client is asynchronous: the result arrives in a
 * listener callback, which ends the connection on every path. extractImpressionHash parses the
 * hash out of the referrer, and firstInstallTime is also used by InstallDelivery to key its
 * outbox.
 */
package com.bellaren.sdk.util;

import logging.ExceptionLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.bellaren.sdk.DonkeyAdSdk;

public final class InstallReferrerReporter {
    private static final String TAG = "DonkeyInstallReferrer";
    private static final String PREFS = "bellaren_prefs";
    private static final String KEY_INSTALL_REPORTED = "install_reported";
    private static final String KEY_INSTALL_REPORTED_FIRST_INSTALL_TIME = "install_reported_first_install_time";
    private static final String IH_PARAM = "donkey_ih";

    private InstallReferrerReporter() {}

    /** Reports the install referrer unless it was already reported for the current install. */
    public static void reportIfFirstLaunch(Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long firstInstallTime = firstInstallTime(appContext);
        long reportedFirstInstallTime = prefs.getLong(KEY_INSTALL_REPORTED_FIRST_INSTALL_TIME, Long.MIN_VALUE);
        // The stored time matches the current install, so it was already reported.
        if (reportedFirstInstallTime == firstInstallTime) return;
        // A set boolean flag with no stored time counts as already reported: the current first
        // install time is recorded and nothing is sent.
        if (prefs.getBoolean(KEY_INSTALL_REPORTED, false) && reportedFirstInstallTime == Long.MIN_VALUE) {
            prefs.edit().putLong(KEY_INSTALL_REPORTED_FIRST_INSTALL_TIME, firstInstallTime).apply();
            return;
        }

        final InstallReferrerClient client = InstallReferrerClient.newBuilder(appContext).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        // 0 means the referrer service is ready
                        if (responseCode != 0) {
                            Log.d(TAG, "Install referrer unavailable, response=" + responseCode);
                            DonkeyAdSdk.reportAttributionStage("referrer_unavailable_" + responseCode, null);
                            return;
                        }
                        ReferrerDetails details = client.getInstallReferrer();
                        String referrer = details.getInstallReferrer();
                        // Both timestamps are in seconds and are forwarded unchanged.
                        long clickTs = details.getReferrerClickTimestampSeconds();
                        long beginTs = details.getInstallBeginTimestampSeconds();
                        String impressionHash = extractImpressionHash(referrer);
                        // The install is reported even when no hash is found. In that case
                        // impressionHash is null.
                        DonkeyAdSdk.reportInstallInternal(impressionHash, referrer, clickTs, beginTs);
                        DonkeyAdSdk.reportAttributionStage(impressionHash == null ? "referrer_hash_missing" : "referrer_hash_received", impressionHash);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed reading install referrer: " + e.getMessage());
                    } finally {
                        try {
                            client.endConnection();
                        } catch (Exception ignored) { }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() { }
            });
        } catch (Throwable t) {
            Log.w(TAG, "Install referrer connection failed: " + t.getMessage());
        }
    }

    /** Extracts donkey_ih from a Play referrer string, either as a top-level parameter or nested in another parameter's value. */
    public static String extractImpressionHash(String installReferrer) {
        if (installReferrer == null || installReferrer.isEmpty()) return null;
        try {
            // Putting a dummy URL in front lets Uri parse the raw referrer as a query string;
            // "utm_source=a&donkey_ih=abc" yields "abc" directly.
            Uri uri = Uri.parse("https://x/?" + installReferrer);
            String direct = uri.getQueryParameter(IH_PARAM);
            if (direct != null && !direct.isEmpty()) return direct;
            // Only one level of nesting is searched. For example, "utm_content=donkey_ih%3Dabc"
            // decodes to "donkey_ih=abc", which is parsed again to give "abc".
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                if (value != null && value.contains(IH_PARAM + "=")) {
                    Uri nested = Uri.parse("https://x/?" + value);
                    String nestedHash = nested.getQueryParameter(IH_PARAM);
                    if (nestedHash != null && !nestedHash.isEmpty()) return nestedHash;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Failed to parse impression hash from referrer: "), TAG);
        }
        return null;
    }

    /**
     * Returns -1 when package info cannot be read, and callers then use -1 as the install key.
     */
    public static long firstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return -1L;
        }
    }
}
