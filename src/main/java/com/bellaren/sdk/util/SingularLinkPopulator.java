/*
 * Rewrites outbound ad links before they are opened. appendImpressionHash adds the impression hash
 * either to a Play Store link's referrer parameter, where InstallReferrerReporter later looks for
 * donkey_ih, or to a JSON "_p" parameter on links accepted by isSingularLink. populateLink adds
 * device fields to accepted links: advertising id, IPv4 address, user agent, OS version, platform
 * and locale. The advertising id is cached in static fields after the first lookup that returns a
 * value, and getGaidBlocking waits at most two seconds for a background thread to supply it. A
 * link that does not match, or fails to parse, is returned unchanged.
 */
package com.bellaren.sdk.util;

import app.tasks.SwitchTask;

import logging.ExceptionLogger;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularLinkPopulator {
    private static final String TAG = "SingularLinkPopulator";
    /**
     * Set together with gaidFetched only when a lookup returns a non-null id, so a failed lookup
     * is tried again on the next call.
     */
    private static String cachedGaid = null;
    private static volatile boolean gaidFetched = false;
    /**
     * If the wait times out, that call returns whatever the reference holds at that moment, and a
     * later result from the thread is not used by it.
     */
    private static final long GAID_TIMEOUT_MS = 2000;

    /**
     * Fills storage when an id is allowed and always counts the latch down, even on failure, so
     * any thread waiting on it is released.
     */
    public static void populate(Context context, AtomicReference<String> storage, CountDownLatch latch) {
        fetchGaidInto(context, storage, latch);
    }

    public static void runGaidPrefetch(Context context) {
        prefetchGaidNow(context);
    }

    public static String appendImpressionHash(String targetUrl, String impressionHash) {
        if (targetUrl == null || targetUrl.isEmpty() || impressionHash == null || impressionHash.isEmpty()) {
            return targetUrl;
        }
        // The Play Store check comes first, so a URL that matches both checks gets the referrer
        // form.
        if (isPlayStoreLink(targetUrl)) {
            return appendPlayReferrerHash(targetUrl, impressionHash);
        }
        if (!isSingularLink(targetUrl)) {
            return targetUrl;
        }
        try {
            Uri uri = Uri.parse(targetUrl);
            String existingParams = uri.getQueryParameter("_p");
            JSONObject customParams;
            // An existing JSON object in _p keeps its keys and gains donkey_ih; for example
            // {"a":1} becomes {"a":1,"donkey_ih":"h"}. A _p value that is not JSON is discarded.
            if (existingParams != null && !existingParams.isEmpty()) {
                try {
                    customParams = new JSONObject(existingParams);
                } catch (JSONException e) {
                    Log.w(TAG, "Existing _p is not JSON, replacing it: " + e.getMessage());
                    customParams = new JSONObject();
                }
            } else {
                customParams = new JSONObject();
            }
            customParams.put("donkey_ih", impressionHash);

            // The query is rebuilt without _p and then _p is appended last; getQueryParameter
            // returns only the first value, so a repeated parameter keeps just its first value.
            Uri.Builder builder = uri.buildUpon().clearQuery();
            if (uri.getQueryParameterNames() != null) {
                for (String key : uri.getQueryParameterNames()) {
                    if (!"_p".equals(key)) {
                        builder.appendQueryParameter(key, uri.getQueryParameter(key));
                    }
                }
            }
            builder.appendQueryParameter("_p", customParams.toString());

            String result = builder.build().toString();
            Log.d(TAG, "Attached impression hash via _p: " + result);
            return result;
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Failed to attach impression hash: "), TAG);
            return targetUrl;
        }
    }

    private static String appendPlayReferrerHash(String targetUrl, String impressionHash) {
        try {
            Uri uri = Uri.parse(targetUrl);
            String referrer = uri.getQueryParameter("referrer");
            // For example, referrer "utm_source=x" becomes "utm_source=x&donkey_ih=h"; the builder
            // encodes the whole string as one referrer value, which extractImpressionHash parses
            // on the installed side.
            String newReferrer = (referrer == null || referrer.isEmpty())
                    ? "donkey_ih=" + impressionHash
                    : referrer + "&donkey_ih=" + impressionHash;
            Uri.Builder builder = uri.buildUpon().clearQuery();
            if (uri.getQueryParameterNames() != null) {
                for (String key : uri.getQueryParameterNames()) {
                    if (!"referrer".equals(key)) {
                        builder.appendQueryParameter(key, uri.getQueryParameter(key));
                    }
                }
            }
            builder.appendQueryParameter("referrer", newReferrer);
            String result = builder.build().toString();
            Log.d(TAG, "Attached impression hash via Play referrer: " + result);
            return result;
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Failed to attach Play referrer hash: "), TAG);
            return targetUrl;
        }
    }
    
    public static String populateLink(String singularLink, Context context) {
        if (singularLink == null || singularLink.isEmpty()) {
            return singularLink;
        }
        
        if (!isSingularLink(singularLink)) {
            return singularLink;
        }
        
        try {
            Uri uri = Uri.parse(singularLink);
            Uri.Builder builder = uri.buildUpon();
            
            builder.clearQuery();
            
            if (uri.getQueryParameterNames() != null) {
                for (String paramName : uri.getQueryParameterNames()) {
                    // Every other parameter is kept, with its first value only, and _smtype is
                    // dropped in any letter case.
                    if (!"_smtype".equalsIgnoreCase(paramName)) {
                        String paramValue = uri.getQueryParameter(paramName);
                        builder.appendQueryParameter(paramName, paramValue);
                    }
                }
            }
            
            // Without a cached id, this call blocks the current thread for up to two seconds.
            String gaid = getGaid(context);
            if (gaid != null && !gaid.isEmpty()) {
                // aifa is added only when getGaid returns a non-empty id.
                builder.appendQueryParameter("aifa", gaid);
            }
            
            String ipAddress = getIPAddress();
            if (ipAddress != null && !ipAddress.isEmpty()) {
                builder.appendQueryParameter("ip", ipAddress);
            }
            
            String userAgent = buildUserAgent();
            // Always added; it is built from the Android release, device model and build id.
            builder.appendQueryParameter("ua", userAgent);
            
            String osVersion = Build.VERSION.RELEASE;
            builder.appendQueryParameter("ve", osVersion);
            
            builder.appendQueryParameter("p", "Android");
            
            String locale = Locale.getDefault().toString();
            builder.appendQueryParameter("lc", locale);
            
            String enrichedLink = builder.build().toString();
            Log.d(TAG, "Enriched Singular link: " + enrichedLink);
            return enrichedLink;
            
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Failed to enrich Singular link, using original: "), TAG);
            return singularLink;
        }
    }
    
    private static boolean isSingularLink(String url) {
        // A substring match anywhere in the URL, including its query.
        return url.contains("sng.link");
    }

    private static boolean isPlayStoreLink(String url) {
        // Matches the market: scheme or any URL containing the Play web host.
        return url.startsWith("market://") || url.contains("play.google.com");
    }

    private static void fetchGaidInto(final Context context, AtomicReference<String> gaidRef, CountDownLatch latch) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                // With limit ad tracking on, the reference stays null, so callers see no id.
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    gaidRef.set(adInfo.getId());
                } else {
                    Log.d(TAG, "User has limited ad tracking enabled");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to retrieve GAID: " + e.getMessage());
        } finally {
            // Counting down in finally releases the waiter on every path, including exceptions.
            latch.countDown();
        }
    }
    
    private static String getIPAddress() {
        try {
            // Returns the first non-loopback address without a colon, which is the first IPv4
            // address in interface order; returns null when there is none or on error.
            ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                ArrayList<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr != null && !sAddr.contains(":")) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Failed to get IP address: "), TAG);
        }
        return null;
    }
    
    private static String buildUserAgent() {
        return ExceptionLogger.appendAndBuild(new StringBuilder("Mozilla/5.0 (Linux; Android ")
                .append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(" Build/"), Build.ID, ")");
    }
    
    private static String getGaidBlocking(Context context) {
        final AtomicReference<String> gaidRef = new AtomicReference<>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        
        // latch.await returns after the countdown or after 2000 ms, whichever comes first, and the
        // reference is then read as it stands, possibly still null.
        Thread gaidThread = new Thread(new SwitchTask(context, gaidRef, latch, 7), "BellaRen-GAID-Fetch");
        gaidThread.start();
        
        try { latch.await(GAID_TIMEOUT_MS, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Log.w(TAG, "GAID fetch interrupted"); }
        
        return gaidRef.get();
    }
    
    private static void prefetchGaidNow(Context context) {
        try {
            // Runs on the caller's thread and blocks it for up to two seconds.
            String gaid = getGaidBlocking(context.getApplicationContext());
            if (gaid != null) { cachedGaid = gaid; gaidFetched = true; }
            Log.d(TAG, "GAID pre-fetched: " + (gaid != null ? "available" : "unavailable"));
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("GAID pre-fetch failed: "), TAG);
        }
    }

    public static void prefetchGaid(final Context context) {
        if (context == null) return;
        // Returns at once and does its work on a separate named thread.
        new Thread(new DeferredStartupTask(context, 0), "BellaRen-GAID-Prefetch").start();
    }
    
    private static String getGaid(Context context) {
        // The fast path skips any blocking once an id is cached.
        if (gaidFetched && cachedGaid != null) {
            return cachedGaid;
        }
        
        if (context == null) {
            // A null context gives "" and caches nothing.
            return "";
        }
        
        String gaid = getGaidBlocking(context.getApplicationContext());
        if (gaid != null) { cachedGaid = gaid; gaidFetched = true; }
        return gaid != null ? gaid : "";
    }
    
    /**
     * Gets the advertising ID (GAID) from the device.
     * Uses cached value if available, otherwise fetches synchronously.
     * 
     * @param context Application context
     * @return GAID string, or empty string if unavailable
     */
    public static String getAdvertisingId(Context context) {
        return getGaid(context);
    }
}
