package com.bellaren.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.tasks.DispatchTask;

import com.bellaren.sdk.model.AdAsset;
import com.bellaren.sdk.util.InstallDelivery;
import com.bellaren.sdk.util.InstallReferrerReporter;
import com.bellaren.sdk.util.NetworkUtils;
import com.bellaren.sdk.util.SingularLinkPopulator;
import com.bellaren.sdk.workers.AdEventReportWorker;
import com.bellaren.sdk.workers.FetchAdsWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DonkeyAdSdk {

    private static final String TAG = "DonkeyAdSdk";
    /**
     * Listener callbacks, dialog work and timeouts all go through this main-looper handler, which
     * is why removeCallbacks() on it can cancel a pending timeout.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static AdSdkListener listener;
    private static boolean isConfigured = false;
    public static CacheManager cacheManager; // Public for access within the package
    private static String clientToken;
    private static String userId;

    private static final String REPORT_EVENT_WORK_TAG = "reportEventWork";
    private static final String FETCH_ADS_WORK_TAG = "fetchAdsWork";

    /**
     * Named-ads-only flag. Persisted in SharedPreferences so it can be toggled at any point
     * (including before initialize()) via {@link #setNamedAdsOnly(boolean)}.
     */
    public static final String PREF_NAMED_ADS_ONLY = "named_ads_only";
    private static volatile Boolean namedAdsOnly = null;

    // pendingInstallHash holds an install hash received before initialize() ran.
    private static final String PREF_INSTALL_HASH_REPORTED = "install_hash_reported";
    private static final String PREF_INSTALL_HASH_REPORTED_FIRST_INSTALL_TIME = "install_hash_reported_first_install_time";
    // Set once the one-time singular_link diagnostic has been queued for this install.
    private static final String PREF_SINGULAR_LINK_LOGGED = "singular_link_logged";
    // handleSingularLink can fire before initialize(): stash the raw strings and report them from
    // initialize(). Same volatile contract as pendingInstallHash.
    private static volatile String[] pendingSingularLinkRaw;
    /**
     * Holds only the latest hash, so a second reportInstall() before initialize() overwrites the
     * first. Volatile so that a write from any thread is seen by initialize().
     */
    private static volatile String pendingInstallHash;

    public interface AdSdkListener {
        void onAdsLoaded(List<AdAsset> availableAssets);
        void onAdClicked(AdAsset asset, String impressionHash);
        void onAdClosed(AdAsset asset, String impressionHash);
        void onAdShown(AdAsset asset, String impressionHash);
    }

    public static void initialize(Context context, String token) {
        initialize(context, token, null);
    }

    public static void showNamedAd(Activity activity, String adName, String overrideUrl) {
        showNamedAd(activity, adName, overrideUrl, null);
    }

    public static void showNamedAd(Activity activity, String adName, String overrideUrl, String externalTracker) {
        if (!ensureConfigured()) return;
        if (cacheManager == null) {
            Log.e(TAG, "CacheManager not initialized in showNamedAd!");
            return;
        }

        // Validate adName is not empty or just whitespace
        if (adName.trim().isEmpty()) {
            Log.e(TAG, "Cannot show named ad: name parameter is empty or only whitespace");
            return;
        }
        
        // Try to get named ad (pre-loaded or downloaded on-demand)
        AdAsset namedAd = cacheManager.getNamedAd(adName);
        
        if (namedAd != null) {
            // Named ad already pre-loaded - show immediately
            Log.i(TAG, "Named ad '" + adName + "' already cached - showing immediately");
            
            // Set override URL if provided (takes precedence over server-configured link)
            if (overrideUrl != null && !overrideUrl.trim().isEmpty()) {
                // A non-blank overrideUrl is stored as the asset's override URL, and
                // reportEventInternal() then sends it as asset_link instead of the server link.
                namedAd.setOverrideUrl(overrideUrl);
            } else {
                namedAd.setOverrideUrl(null); // Clear any previous override
            }

            // Carry any external tracker URL for this show. The named asset lives in a shared
            // cache that persists across calls, so always overwrite it here — otherwise a tracker
            // from a previous show would leak onto the next, and its close/impression/click events
            // would be attributed to the wrong ad. Null when the app didn't supply one.
            namedAd.setExternalTracker(externalTracker);

            displayAd(activity, namedAd, overrideUrl);
            return;
        }
        
        // Named ad metadata exists but not downloaded yet - download on-demand
        AdAsset namedAdMetadata = cacheManager.getNamedAdMetadata(adName);
        if (namedAdMetadata == null) {
            Log.w(TAG, "Named ad '" + adName + "' not available to show. The ad doesn't exist or the server didn't provide a name field.");
            return;
        }

        Log.i(TAG, "📥 LAZY LOADING: Named ad '" + adName + "' needs download - showing loading indicator");

        // Show "Loading ad..." indicator
        ProgressDialog loadingDialog = new ProgressDialog(activity);
        // Matches "video" in any case; every other type, including null, gets the image text.
        String loadingMessage = "video".equalsIgnoreCase(namedAdMetadata.getType())
            ? "Loading Video..."
            : "Loading Image...";
        loadingDialog.setMessage(loadingMessage);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(true); // Allow user to cancel/minimize by pressing back
        loadingDialog.setCanceledOnTouchOutside(true); // Allow dismissing by tapping outside

        // Flag to track if we should auto-show when download completes
        final AtomicBoolean shouldShowOnComplete = new AtomicBoolean(true);

        // Handle dialog cancellation (user minimizes overlay)
        loadingDialog.setOnCancelListener(dialog -> {
            // User cancelled the overlay - don't show ad when download completes
            if (shouldShowOnComplete.compareAndSet(true, false)) {
                Log.i(TAG, "📥 LAZY LOADING: User minimized loading overlay for named ad '" + adName +
                      "' - download continues, will play on next request");
            }
        });

        // The cancel listener, the timeout and the download callback all share one flag. Whichever
        // flips it from true to false first decides the outcome, and the ad is shown only if the
        // download callback wins.
        loadingDialog.show();

        // Absolute timeout: if the download hasn't completed within LOADING_TIMEOUT_MS, give up
        // waiting, dismiss the overlay, and don't show the ad now (it'll be ready next time).
        final Runnable timeoutRunnable =
            new DispatchTask(shouldShowOnComplete, adName, loadingDialog, activity, 2);
        // The timeout only dismisses the overlay and does not stop the download. The file can
        // still reach the cache for the next showNamedAd() call.
        mainThreadHandler.postDelayed(timeoutRunnable, LOADING_TIMEOUT_MS);

        // Download the named ad on-demand
        cacheManager.downloadNamedAdOnDemand(namedAdMetadata, (success, localPath) -> {
            // The download callback may arrive on any thread. Dismissal, removeCallbacks on this
            // handler and startActivity therefore all run here on the main thread.
            mainThreadHandler.post(() -> {
                // Download settled (success OR failure): cancel the absolute-timeout so a late fire
                // can't re-dismiss or act against a finished download.
                mainThreadHandler.removeCallbacks(timeoutRunnable);

                // Check if we should show the ad (true = show, false = user cancelled or timed out)
                boolean userWantsToShow = shouldShowOnComplete.compareAndSet(true, false);

                if (!userWantsToShow) {
                    // User cancelled OR timed out - ad is cached for next time, don't show now
                    Log.d(TAG, "📥 LAZY LOADING: Download finished for named ad '" + adName +
                          "' but overlay was dismissed - cached for next time, not auto-showing");
                    return;
                }

                // Dismiss "Loading ad..." indicator (user is still waiting)
                safeDismiss(loadingDialog, activity);

                if (success && localPath != null) {
                    Log.i(TAG, "📥 LAZY LOADING: Download complete for '" + adName + "' - displaying ad");

                    // Get the newly downloaded named ad from cache
                    AdAsset downloadedAd = cacheManager.getNamedAd(adName);
                    // If the lookup returns null after a reported success, the overlay is already
                    // gone and nothing is shown or logged.
                    if (downloadedAd != null) {
                        // Set override URL if provided
                        if (overrideUrl != null && !overrideUrl.trim().isEmpty()) {
                            downloadedAd.setOverrideUrl(overrideUrl);
                        } else {
                            downloadedAd.setOverrideUrl(null);
                        }

                        // Carry any external tracker URL for this show. The named asset lives in a
                        // shared cache that persists across calls, so always overwrite it here —
                        // otherwise a tracker from a previous show would leak onto the next, and its
                        // close/impression/click events would be attributed to the wrong ad. Null
                        // when the app didn't supply one.
                        downloadedAd.setExternalTracker(externalTracker);

                        displayAd(activity, downloadedAd, overrideUrl);
                    }
                } else {
                    Log.e(TAG, "📥 LAZY LOADING: Download failed for '" + adName + "' - not showing fallback for named ads");
                }
            });
        });
    }

    /**
     * Initializes the DonkeyAdSdk. This should be called as early as possible, e.g., in your Application class.
     * The Client Token is mandatory.
     *
     * @param context The application context.
     * @param token The client token.
     * @param userId Optional user ID or distinct ID from your users; can be null.
     */
    public static void initialize(Context context, String token, String userId) {
        // A second call is ignored entirely, token and user id included; use setUserId() to change
        // the user later.
        if (isConfigured) {
            Log.w(TAG, "SDK already initialized!");
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (token == null || token.trim().isEmpty()) {
            throw new IllegalArgumentException("Client token cannot be null or empty");
        }

        // Only the application context is kept in the static field, so no Activity is held beyond
        // its lifetime. The StaticFieldLeak suppression relies on this.
        appContext = context.getApplicationContext();
        clientToken = token;
        DonkeyAdSdk.userId = userId;
        cacheManager = new CacheManager(appContext);
        // isConfigured is set to true before the pending hash and Singular data below are flushed.
        // reportInstall() and reportSingularLinkDiagnostic() both check it and would otherwise
        // stash the data again instead of reporting it.
        isConfigured = true;
        Log.i(TAG, "SDK initialized" + (userId != null ? ", user: " + userId : ""));

        // Apply the host app's named-ads-only flag if it was set before initialize (persists in prefs).
        if (namedAdsOnly != null) {
            appContext.getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_NAMED_ADS_ONLY, namedAdsOnly).apply();
        }

        SingularLinkPopulator.prefetchGaid(appContext);

        // Resume any pending install delivery before install-referrer work.
        InstallDelivery.resume(appContext);

        // Read the Play install referrer; failures must not break initialization.
        try {
            InstallReferrerReporter.reportIfFirstLaunch(appContext);
        } catch (Throwable t) {
            Log.w(TAG, "Install referrer report failed: " + t.getMessage());
        }

        // Flush a hash that reportInstall() received before initialize() ran.
        String pendingInstall = pendingInstallHash;
        if (pendingInstall != null && !pendingInstall.isEmpty()) {
            // Cleared before reporting; if reportInstall() still cannot report, it stashes the
            // hash again.
            pendingInstallHash = null;
            reportInstall(pendingInstall); // re-checks configured + appContext; stores if it can't
        }

        // Flush the Singular diagnostic that handleSingularLink() stashed pre-init.
        String[] pendingSingular = pendingSingularLinkRaw;
        if (pendingSingular != null) {
            pendingSingularLinkRaw = null;
            // The indices follow the stash order in reportSingularLinkDiagnostic(): deeplink,
            // payload, hash. The attribution stage is replayed here because
            // reportAttributionStage() dropped it when handleSingularLink() ran before init. The
            // hash was stashed separately by reportInstall() and flushed above, so
            // callback_hash_received is queued before callback_received.
            reportSingularLinkDiagnostic(pendingSingular[0], pendingSingular[1], pendingSingular[2]);
            // Record whether the stashed callback carried a hash.
            reportAttributionStage(
                (pendingSingular[2] != null && !pendingSingular[2].isEmpty())
                    ? "callback_received" : "callback_hash_missing",
                pendingSingular[2]);
        }

        if (cacheManager != null) {
            cacheManager.notifyStartupCachedAssets();

            // If there's no cached ad metadata, run a preload now so the first ad request has
            // something to show.
            if (cacheManager.isMetadataEmpty()) {
                Log.i(TAG, "No cached ad metadata at init — scheduling a fetch to populate it.");
                // The fetch runs no sooner than 10 seconds later and only with network.
                // showNextAd() right after init can still find no ads.
                preloadAssets();
            }
        }
    }

    /**
     * Optionally fetches ads from the server and attempts to download them.
     * Can be called by the application to pre-cache ads.
     */
    public static void preloadAssets() {
        if (!ensureConfigured()) return;
        Log.i(TAG, "Preload assets requested.");
        
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("client_token", clientToken)
                .putString("user_id", userId)
                .build();

        OneTimeWorkRequest fetchWorkRequest =
                new OneTimeWorkRequest.Builder(FetchAdsWorker.class)
                        .setConstraints(constraints)
                        .setInputData(inputData) // client_token is passed here
                        .addTag(FETCH_ADS_WORK_TAG)
                        .setInitialDelay(10, TimeUnit.SECONDS) // Add a 10-second delay
                        .build();
        
        WorkManager workManager = getWorkManagerSafe();
        if (workManager == null) {
            Log.e(TAG, "Cannot preload assets: WorkManager unavailable");
            return;
        }
        // REPLACE cancels a fetch that is still waiting and starts the 10-second delay again.
        // Calls made every 5 seconds therefore keep pushing the fetch back until they stop.
        workManager.enqueueUniqueWork(FETCH_ADS_WORK_TAG,
                ExistingWorkPolicy.REPLACE,
                fetchWorkRequest);
    }

    // Safely get the WorkManager instance: WorkManager.getInstance() throws IllegalStateException
    // if WorkManager was not initialized, so fall back to initializing it with a default configuration.
    private static WorkManager getWorkManagerSafe() {
        if (appContext == null) {
            Log.e(TAG, "Cannot get WorkManager: appContext is null");
            return null;
        }
        
        try {
            return WorkManager.getInstance(appContext);
        } catch (IllegalStateException e) {
            Log.w(TAG, "WorkManager not initialized, attempting to initialize with default configuration");
            try {
                androidx.work.Configuration config = new androidx.work.Configuration.Builder().build();
                WorkManager.initialize(appContext, config);
                return WorkManager.getInstance(appContext);
            } catch (IllegalStateException e2) {
                // If initialization fails (WorkManager was initialized in another thread), try again to get instance
                try {
                    return WorkManager.getInstance(appContext);
                } catch (IllegalStateException e3) {
                    Log.e(TAG, "Failed to initialize WorkManager: " + e3.getMessage());
                    return null;
                }
            } catch (Exception e2) {
                Log.e(TAG, "Failed to initialize WorkManager: " + e2.getMessage());
                return null;
            }
        }
    }

    /**
     * Checks which ad assets are locally available.
     * @param includeAll Passed through to the cache manager.
     * @return A list of available AdAsset objects.
     */
    public static List<AdAsset> checkLoadedAssets(boolean includeAll) {
        if (!ensureConfigured()) return new ArrayList<>();
        if (cacheManager == null) {
            Log.e(TAG, "CacheManager not initialized in checkLoadedAssets!");
            return new ArrayList<>();
        }
        return cacheManager.getLoadedAssets(includeAll);
    }

    /**
     * Shows the next available ad. Offline, only a cached ad is shown; online, an ad that is not
     * yet cached is downloaded on demand behind a loading indicator.
     *
     * @param activity An active Activity, used to display the ad and the loading indicator.
     */
    public static void showNextAd(Activity activity) {
        if (!ensureConfigured()) return;
        if (cacheManager == null) {
            Log.e(TAG, "CacheManager not initialized in showNextAd!");
            return;
        }

        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(appContext);
        Log.d(TAG, "📡 NETWORK STATUS: " + (isNetworkAvailable ? "ONLINE" : "OFFLINE") + " - Attempting to show ad");

        // OFFLINE MODE: Show cached ad if available
        if (!isNetworkAvailable) {
            Log.d(TAG, "📴 OFFLINE MODE: Looking for cached ad to display");
            AdAsset cachedAd = cacheManager.getCachedAdForOffline();
            if (cachedAd != null) {
                // getCachedAdForOffline() can return an ad whose file is gone, so the path is
                // checked before anything is shown.
                String localPath = cacheManager.getLocalPathForAsset(cachedAd.getId());
                if (localPath != null) {
                    Log.i(TAG, "📴 OFFLINE MODE: Showing cached ad " + cachedAd.getId() + " (showCount: " + cachedAd.getShowCount() + ")");
                    displayAd(activity, cachedAd, null);
                    return;
                } else {
                    Log.e(TAG, "❌ OFFLINE MODE: Cached ad found but file missing");
                    return;
                }
            } else {
                Log.w(TAG, "❌ OFFLINE MODE: No cached ads available. Cannot show ad while offline.");
                return;
            }
        }

        // ONLINE MODE: Try to show cached ad first, then download on demand if needed
        Log.d(TAG, "🌐 ONLINE MODE: Checking for available ads (cached or downloadable)");
        
        // Get any ad for display (rotates through ALL ads regardless of download status)
        CacheManager.AdDisplayInfo adInfo = cacheManager.getAnyAdForDisplay();
        
        if (adInfo == null) {
            Log.w(TAG, "❌ No ads available to show (neither cached nor in metadata)");
            return;
        }
        
        AdAsset adToShow = adInfo.asset;
        boolean isAdDownloaded = adInfo.isDownloaded;
        
        if (isAdDownloaded) {
            // Ad is already downloaded - show immediately
            String localPath = cacheManager.getLocalPathForAsset(adToShow.getId());
            if (localPath == null) {
                Log.e(TAG, "❌ Ad " + adToShow.getId() + " marked as downloaded but file not found");
                return;
            }
            Log.i(TAG, "✅ ONLINE MODE: Showing cached ad " + adToShow.getId() + " immediately (showCount: " + adToShow.getShowCount() + ")");
            displayAd(activity, adToShow, null);
        } else {
            // Ad not downloaded - try on-demand download with loading indicator
            Log.i(TAG, "📥 ONLINE MODE: Ad " + adToShow.getId() + " not cached - downloading on demand");
            
            // Show loading indicator
            ProgressDialog loadingDialog = new ProgressDialog(activity);
            String loadingMessage = "video".equalsIgnoreCase(adToShow.getType()) ? "Loading Video..." : "Loading Image...";
            loadingDialog.setMessage(loadingMessage);
            // Unlike the named-ad overlay, this one cannot be cancelled. It closes only through
            // the download result or the timeout.
            loadingDialog.setCancelable(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
            
            // Flag to track if loading has been handled (success, fail, or timeout)
            final AtomicBoolean loadingHandled = new AtomicBoolean(false);
            
            // Absolute timeout: if the download hasn't completed within LOADING_TIMEOUT_MS, give up
            // waiting, dismiss the overlay, and fall back to a cached ad.
            final Runnable timeoutRunnable =
                new DispatchTask(loadingHandled, adToShow, loadingDialog, activity, 3);
            // loadingHandled starts false and is set by whichever of the timeout or the download
            // result runs first; the other then does nothing. This is the opposite polarity from
            // the named-ad flag.
            mainThreadHandler.postDelayed(timeoutRunnable, LOADING_TIMEOUT_MS);
            
            // Download, then hand the result off to the main thread.
            cacheManager.downloadAdOnDemand(adToShow, new DownloadCompleteContinuation(timeoutRunnable,
                    loadingHandled, adToShow, loadingDialog, activity));
        }
    }
    
    private static void displayAd(Activity activity, AdAsset adToShow, String overrideUrl) {
        // The path is looked up again here, so every caller fails the same way if the file was
        // removed after its own check.
        String adPath = cacheManager.getLocalPathForAsset(adToShow.getId());
        if (adPath == null) {
            Log.e(TAG, "Ad " + adToShow.getId() + " data found but file missing!");
            return;
        }
        
        // Build descriptive log message with ad name if available
        String adName = adToShow.getName();
        String adDescription;
        if (adName != null && !adName.trim().isEmpty()) {
            adDescription = "named ad: " + adName + " (ID: " + adToShow.getId() + ")";
        } else {
            adDescription = "ad: " + adToShow.getId();
        }
        
        Log.i(TAG, "Attempting to show " + adDescription + " (type: " + adToShow.getType() + ")");

        try {
            Intent intent = new Intent(activity, AdDisplayActivity.class);
            intent.putExtra("ad_asset", adToShow);
            intent.putExtra("local_path", adPath);
            if (overrideUrl != null && !overrideUrl.isEmpty()) {
                intent.putExtra("override_url", overrideUrl);
            }

            int orientation;
            // Width strictly greater than height picks landscape: 1920x1080 is landscape, while
            // 1080x1080 and 1080x1920 are portrait. The sensor variants still allow the 180-degree
            // flip.
            if (adToShow.getWidth() > adToShow.getHeight()) {
                // Landscape ad (wider than tall)
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else {
                // Portrait ad (taller than wide) or square
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
            
            intent.putExtra("force_orientation", orientation);
            // Any exception from startActivity, such as ActivityNotFoundException when
            // AdDisplayActivity is not declared in the manifest, is logged below and the ad is not
            // shown.
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start AdDisplayActivity", e);
        }
    }

    /**
     * API for ad views to send clicks and other interactions back to the SDK.
     * @param asset The ad that was interacted with.
     * @param impressionHash Optional impression hash for clicks.
     */
    public static void notifyAdClicked(AdAsset asset, String impressionHash) {
        if (!isConfigured) {
            Log.w(TAG, "notifyAdClicked called but SDK is not configured. Ignoring callback.");
            return;
        }
        // The count is incremented and persisted on the caller's thread before the listener is
        // posted.
        if (asset != null) {
            // Increment the click counter immediately.
            asset.incrementClickCounter();
            // Save the updated metadata to persist the new count.
            cacheManager.saveAssetMetadata(asset);
        }
        if (listener != null) {
            mainThreadHandler.post(() -> notifyListenerAdClicked(asset, impressionHash));
        }
    }

    /**
     * API for ad views to notify the SDK that an ad has been closed.
     * @param asset The ad that was closed.
     * @param impressionHash The unique hash for this specific impression.
     */
    public static void notifyAdClosed(AdAsset asset, String impressionHash) {
        if (!isConfigured) {
            Log.w(TAG, "notifyAdClosed called but SDK is not configured. Ignoring callback.");
            return;
        }
        if (asset != null) {
            // Trigger a network report for the close event.
            reportCloseInternal(asset, impressionHash);
        }
        if (listener != null) {
            mainThreadHandler.post(() -> notifyListenerAdClosed(asset, impressionHash));
        }
    }

    /**
     * API for ad views to notify the SDK that an ad has been shown.
     * Increments the show count and checks for cleanup if needed.
     * @param asset The ad that was shown.
     * @param impressionHash The unique hash for this specific impression.
     */
    public static void notifyAdShown(AdAsset asset, String impressionHash) {
        if (!isConfigured) {
            Log.w(TAG, "notifyAdShown called but SDK is not configured. Ignoring callback.");
            return;
        }
        if (asset != null) {
            // Get the current show count before incrementing
            int previousShowCount = asset.getShowCount();
            
            // Increment the show count
            asset.incrementShowCount();
            int newShowCount = asset.getShowCount();
            
            Log.i(TAG, "Incremented show count for ad " + asset.getId() + ": " + previousShowCount + " -> " + newShowCount);
            
            // Save the updated metadata to persist the new count.
            cacheManager.saveAssetMetadata(asset);
            
            // Perform cleanup of show-count-based files
            cacheManager.performShowCountBasedCleanup();
            
            // After cleanup, check if we can download new ads and automatically trigger preload
            if (cacheManager.canDownloadNewAds() && !cacheManager.isCacheFull()) {
                Log.i(TAG, "Show count condition met, automatically triggering preload for new ads");
                // preloadAssets() uses REPLACE, so shows in quick succession keep restarting one
                // pending fetch rather than queueing several.
                preloadAssets();
            }
        }
        if (listener != null) {
            mainThreadHandler.post(() -> notifyListenerAdShown(asset, impressionHash));
        }
    }

    /**
     * Notifies the listener, on the main thread, that ads have been loaded.
     * @param assets The loaded ads.
     */
    public static void notifyAdsLoaded(List<AdAsset> assets) {
        if (!isConfigured) {
            Log.w(TAG, "notifyAdsLoaded called but SDK is not configured. Ignoring callback.");
            return;
        }
        if (listener != null) {
            mainThreadHandler.post(() -> notifyListenerAdsLoaded(assets));
            return;
        }
        Log.w(TAG, "notifyAdsLoaded called with " + assets.size() + " assets, but no listener is set.");
    }

    /**
     * Clears the existing cache.
     */
    public static void clearCache() {
        if (!ensureConfigured()) return;
        if (cacheManager != null) {
            cacheManager.clearCache();
        }
    }

    /**
     * Deletes only the downloaded media files for ads while preserving their
     * persisted metadata.
     */
    public static void clearDownloadedAssets() {
        if (!ensureConfigured()) return;
        if (cacheManager != null) {
            cacheManager.clearDownloadedFilesKeepMetadata();
        }
    }

    // Reports an install hash, or stashes it until initialize() runs.
    public static void reportInstall(String hashId) {
        // Null or empty hashes are dropped before stashing, so they cannot clear a pending hash.
        if (hashId == null || hashId.isEmpty()) {
            return;
        }
        // The attribution stage below is only queued once the SDK is configured; a hash flushed
        // from initialize() gets it then.
        if (!ensureConfigured() || appContext == null) {
            // SDK not initialized yet — stash and report from initialize().
            pendingInstallHash = hashId;
            return;
        }
        reportAttributionStage("callback_hash_received", hashId);
        reportInstallInternal(hashId, null, 0L, 0L);
    }

    /**
     * Handles a resolved Singular link: looks for the "donkey_ih" hash in the payload JSON first,
     * then as a deeplink query parameter, reports a one-time diagnostic and the attribution stage,
     * and reports the install when a hash was found.
     */
    public static void handleSingularLink(String deeplink, String payload) {
        String hash = null;
        if (payload != null && !payload.isEmpty()) {
            // The payload JSON takes priority. The deeplink query is read only when the payload
            // gave no hash, and malformed JSON is ignored and falls through.
            try { hash = new JSONObject(payload).optString("donkey_ih", null); }
            catch (JSONException ignored) {}
        }
        if ((hash == null || hash.isEmpty()) && deeplink != null && deeplink.contains("donkey_ih=")) {
            // getQueryParameter throws for opaque URIs; any such failure leaves the hash null.
            try { hash = Uri.parse(deeplink).getQueryParameter("donkey_ih"); }
            catch (Exception ignored) {}
        }
        // Before initialize() the diagnostic is stashed and the stage below is dropped by
        // reportAttributionStage(). initialize() replays both from the stash.
        reportSingularLinkDiagnostic(deeplink, payload, hash);
        // Tell the backend whether this callback carried a usable hash.
        reportAttributionStage(
            (hash != null && !hash.isEmpty()) ? "callback_received" : "callback_hash_missing", hash);
        if (hash != null && !hash.isEmpty()) {
            reportInstall(hash);
        }
    }

    /**
     * Enqueues without reportInstall()'s null/empty check and without its pre-init stash, so a
     * call before initialize() is lost. reportInstall() passes null and zeros for the timestamps.
     */
    public static void reportInstallInternal(String hashId, String referrer,
                                             long referrerClickTimestamp,
                                             long installBeginTimestamp) {
        if (!ensureConfigured()) return;
        Context context = appContext;
        if (context == null) return;
        // Enqueue only; delivery is handled by InstallDelivery.
        InstallDelivery.enqueue(context, clientToken, userId, hashId, referrer,
            referrerClickTimestamp, installBeginTimestamp);
    }

    /**
     * One-time, locally-deduped `singular_link` tracker event carrying the callback payload.
     * Stashed for initialize() when the SDK is not configured yet.
     */
    private static void reportSingularLinkDiagnostic(String deeplink, String payload, String hash) {
        try {
            // With neither a deeplink nor a payload nothing is stashed. A callback like that
            // before initialize() leaves no attribution stage for initialize() to replay.
            if ((deeplink == null || deeplink.isEmpty()) && (payload == null || payload.isEmpty())) {
                return;
            }
            if (!isConfigured || appContext == null) {
                // Callback arrived before initialize(): stash the raw strings, report on init.
                pendingSingularLinkRaw = new String[]{ deeplink, payload, hash };
                return;
            }
            SharedPreferences prefs = appContext.getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean(PREF_SINGULAR_LINK_LOGGED, false)) {
                return; // once per install
            }
            // The flag is written before the request is built and enqueued. If anything below
            // throws, or WorkManager is unavailable, the diagnostic still counts as sent and is
            // not tried again.
            prefs.edit().putBoolean(PREF_SINGULAR_LINK_LOGGED, true).apply();

            JSONObject blob = new JSONObject();
            // Each field is capped at 800 characters, so a 1,000-character payload keeps its first
            // 800. null becomes "", so p and dl are always present. Only whether a hash was found
            // is sent, never the hash itself.
            blob.put("p", truncate(payload, 800));
            blob.put("dl", truncate(deeplink, 800));
            blob.put("hash_found", hash != null && !hash.isEmpty());

            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("client_token", clientToken);
            inputMap.put("user_id", userId);
            inputMap.put("event_type", "singular_link");
            inputMap.put("external_tracker", blob.toString());
            inputMap.put("timestamp", System.currentTimeMillis());
            Data inputData = new Data.Builder().putAll(inputMap).build();

            // Enqueued without a unique name; the prefs flag above is what limits it to once per
            // install.
            OneTimeWorkRequest reportWorkRequest =
                    new OneTimeWorkRequest.Builder(AdEventReportWorker.class)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build())
                            .setInputData(inputData)
                            .addTag(REPORT_EVENT_WORK_TAG + "_singular_link")
                            .build();
            WorkManager workManager = getWorkManagerSafe();
            if (workManager != null) {
                workManager.enqueue(reportWorkRequest);
            }
        } catch (Throwable t) {
            Log.w(TAG, "singular_link diagnostic failed: " + t.getMessage());
        }
    }

    private static String truncate(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxChars ? value : value.substring(0, maxChars);
    }

    /**
     * Queues a diagnostic event for a step in the attribution chain. Dropped when the SDK is not
     * configured; fire-and-forget.
     */
    public static void reportAttributionStage(String stage, String impressionHash) {
        if (!isConfigured || appContext == null) {
            return;
        }
        try {
            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("client_token", clientToken);
            inputMap.put("user_id", userId);
            inputMap.put("event_type", "attribution_stage");
            inputMap.put("attribution_stage", stage);
            inputMap.put("impression_hash", impressionHash); // may be null
            inputMap.put("timestamp", System.currentTimeMillis());
            Data inputData = new Data.Builder().putAll(inputMap).build();

            WorkManager workManager = getWorkManagerSafe();
            if (workManager == null) {
                return;
            }
            // No delay, tag or unique name, so every call queues its own request and repeated
            // stages are all sent.
            OneTimeWorkRequest reportWorkRequest = new OneTimeWorkRequest.Builder(
                    AdEventReportWorker.class)
                    .setInputData(inputData)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .build();
            workManager.enqueue(reportWorkRequest);
        } catch (Exception e) {
            Log.w(TAG, "Could not queue attribution diagnostic", e);
        }
    }

    public static void reportImpressionInternal(AdAsset asset, String impressionHash) {
        reportEventInternal(asset, "impression", impressionHash);
    }

    public static void reportClickInternal(AdAsset asset, String impressionHash) {
        reportEventInternal(asset, "click", impressionHash);
    }

    public static void reportCloseInternal(AdAsset asset, String impressionHash) {
        reportEventInternal(asset, "close", impressionHash);
    }


    /**
     * asset must not be null, because its id names the unique work and the tag.
     */
    private static void reportEventInternal(AdAsset asset, String eventType, String impressionHash) {
        if (!ensureConfigured()) return;
        if (appContext == null) {
            Log.e(TAG, "Cannot report " + eventType + ", SDK context is lost.");
            return;
        }
        Log.i(TAG, "Queueing " + eventType + " report for asset ID: " + asset.getId() + 
              (impressionHash != null ? " with impression hash: " + impressionHash : ""));
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("asset_id", asset.getId());
        inputMap.put("client_token", clientToken);
        inputMap.put("user_id", userId);
        inputMap.put("event_type", eventType);
        inputMap.put("timestamp", System.currentTimeMillis()); // Pass current timestamp
        if (impressionHash != null) {
            inputMap.put("impression_hash", impressionHash);
        }
        String assetUrl = asset.getUrl();
        // Override URL takes precedence over the server-configured link
        String assetLink = asset.getOverrideUrl();
        if (assetLink == null || assetLink.trim().isEmpty()) {
            assetLink = asset.getLink();
        }
        String assetName = asset.getName();
        String viewThroughLink = asset.getViewThroughLink();
        String externalTracker = asset.getExternalTracker();
        if (assetUrl != null) {
            inputMap.put("asset_url", assetUrl);
        }
        if (assetLink != null) {
            inputMap.put("asset_link", assetLink);
        }
        if (assetName != null) {
            inputMap.put("asset_name", assetName);
        }
        if (viewThroughLink != null) {
            inputMap.put("asset_view_through_link", viewThroughLink);
        }
        if (externalTracker != null) {
            inputMap.put("external_tracker", externalTracker);
        }
        Data inputData = new Data.Builder().putAll(inputMap).build();
        
        OneTimeWorkRequest reportWorkRequest =
                new OneTimeWorkRequest.Builder(AdEventReportWorker.class)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .setInputData(inputData)
                        .setInitialDelay(10, TimeUnit.SECONDS) // Add 10-second delay like fetch ads
                        .addTag(REPORT_EVENT_WORK_TAG + "_" + eventType + "_" + asset.getId())
                        .build();
        
        WorkManager workManager = getWorkManagerSafe();
        if (workManager == null) {
            Log.e(TAG, "Cannot report " + eventType + ": WorkManager unavailable");
            return;
        }
        // The unique work name is per event type and asset, with KEEP. While one report for that
        // pair is still waiting (the 10-second delay, or no network), any further report for it is
        // dropped. Two closes of asset 42 within ten seconds send a single report, and it carries
        // the first close's impression hash and tracker.
        workManager.enqueueUniqueWork(REPORT_EVENT_WORK_TAG + "_" + eventType + "_" + asset.getId(), 
                ExistingWorkPolicy.KEEP, reportWorkRequest);
    }

    private static void notifyListenerAdsLoaded(List<AdAsset> assets) {
        if (listener != null) {
            Log.i(TAG, "Notifying listener: onAdsLoaded with " + assets.size() + " assets");
            listener.onAdsLoaded(assets);
        }
    }

    private static void notifyListenerAdClicked(AdAsset asset, String impressionHash) {
        // Read once into a local so that a setListener(null) between the check and the call cannot
        // cause a null dereference.
        AdSdkListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onAdClicked(asset, impressionHash);
        }
    }

    private static void notifyListenerAdClosed(AdAsset asset, String impressionHash) {
        AdSdkListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onAdClosed(asset, impressionHash);
        }
    }

    private static void notifyListenerAdShown(AdAsset asset, String impressionHash) {
        AdSdkListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onAdShown(asset, impressionHash);
        }
    }

    public static void setListener(AdSdkListener adListener) {
        listener = adListener;
    }

    /**
     * Sets the named-ads-only flag. Safe to call before or after initialize(); persisted to
     * SharedPreferences (PREF_NAMED_ADS_ONLY) once a context is available.
     */
    public static void setNamedAdsOnly(boolean on) {
        // Before initialize() only the field is set; initialize() writes it to prefs.
        namedAdsOnly = on;
        Context ctx = appContext;
        if (ctx != null) {
            ctx.getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_NAMED_ADS_ONLY, on).apply();
        }
    }

    /**
     * Server settings: where FetchAdsWorker fetches the ad list and where AdEventReportWorker posts
     * events (e.g. a local server). Null restores the built-in endpoint. Kept in bellaren_prefs
     * once a context is known, so work that runs later still sees them.
     */
    public static final String PREF_AD_LIST_URL = "ad_list_url";
    public static final String PREF_EVENT_URL = "event_url";
    private static final Map<String, String> serverUrls = new java.util.concurrent.ConcurrentHashMap<>();

    public static void setAdListUrl(String url) {
        setServerUrl(PREF_AD_LIST_URL, url);
    }

    public static void setEventUrl(String url) {
        setServerUrl(PREF_EVENT_URL, url);
    }

    private static void setServerUrl(String key, String url) {
        if (url != null) serverUrls.put(key, url); else serverUrls.remove(key);
        Context ctx = appContext;
        if (ctx != null) {
            ctx.getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE).edit().putString(key, url).apply();
        }
    }

    /** The URL set for {@code key} (PREF_AD_LIST_URL or PREF_EVENT_URL), else {@code defaultUrl}. */
    public static String getServerUrl(Context context, String key, String defaultUrl) {
        String url = serverUrls.get(key);
        if (url == null && context != null) {
            url = context.getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE).getString(key, null);
        }
        return url != null ? url : defaultUrl;
    }

    public static void setUserId(String userId) {
        if (!ensureConfigured()) return;
        // Affects only work enqueued from now on. Requests already queued keep the user_id they
        // were built with.
        DonkeyAdSdk.userId = userId;
        Log.i(TAG, "User ID set: " + (DonkeyAdSdk.userId == null ? "null" : DonkeyAdSdk.userId));
    }

    public static boolean isInitialized() {
        return isConfigured;
    }

    private static boolean ensureConfigured() {
        if (!isConfigured || appContext == null) {
            Log.e(TAG, "DonkeyAdSdk must be configured before use. Call DonkeyAdSdk.initialize() first.");
            return false;
        }
        // cacheManager is public and assignable, so it is rebuilt here if it was cleared.
        if (cacheManager == null) {
            // This should ideally not happen if isConfigured is true and init sequence is correct.
            Log.e(TAG, "CacheManager is null despite SDK being configured. Re-initializing.");
            if(appContext != null){
                 cacheManager = new CacheManager(appContext);
            } else {
                Log.e(TAG, "DonkeyAdSdk is configured but context is lost. Cannot proceed.");
                return false;
            }
        }
        return true;
    }

    public static String getSdkVersion() {
        return "1.0.81";
    }
    public static int getSdkVersionNumber() {
        return 131;
    }

    /**
     * True only when the SDK version is a plain semantic {@code MAJOR.MINOR.PATCH} version.
     */
    public static boolean isOfficialRelease() {
        // The literal repeats getSdkVersion(), so change both together. "1.0.81" gives true, while
        // "1.0.81-rc1" gives false because matches() must cover the whole string.
        return "1.0.81".matches("\\d+\\.\\d+\\.\\d+");
    }
    public static String getClientToken() {
        return clientToken;
    }
    public static String getUserId() {
        return userId;
    }

    public static boolean adAvailable() {
        if (!ensureConfigured()) return false;
        if (cacheManager == null) {
            Log.e(TAG, "CacheManager not initialized in adAvailable!");
            return false;
        }
        // Always check for any ad (cached or downloadable via metadata rotation)
        boolean anyAdAvailable = cacheManager.getAnyAdForDisplay() != null;
        boolean cachedAdsAvailable = cacheManager.hasMinimumCachedAds();
        
        boolean isOnline = NetworkUtils.isNetworkAvailable(appContext);
        
        // Return based on mode: online=any, offline=cached
        boolean available;
        // Online, an ad that still needs downloading counts as available; offline, only
        // hasMinimumCachedAds() decides.
        if (isOnline) {
            available = anyAdAvailable;
        } else {
            available = cachedAdsAvailable;
        }
        
        Log.d(TAG, "adAvailable() -> " + available + " (online: " + isOnline + ", cached: " + cachedAdsAvailable + ", anyAvailable: " + anyAdAvailable + ")");
        return available;
    }

    public static boolean hasCachedAds() {
        if (!ensureConfigured()) return false;
        if (cacheManager == null) {
            return false;
        }
        return cacheManager.hasMinimumCachedAds();
    }

    public static boolean isNamedAdAvailable(String adName) {
        if (!ensureConfigured()) return false;
        if (cacheManager == null) {
            Log.e(TAG, "CacheManager not initialized in isNamedAdAvailable!");
            return false;
        }
        // True when metadata exists even if the file is not downloaded yet; showNamedAd() then
        // tries an on-demand download.
        boolean hasMetadata = cacheManager.hasNamedAdMetadata(adName);
        Log.d(TAG, "isNamedAdAvailable(" + adName + ") -> " + hasMetadata + " (downloaded: " + cacheManager.isNamedAdDownloaded(adName) + ")");
        return hasMetadata;
    }

    public static boolean isNamedAdDownloaded(String adName) {
        if (!ensureConfigured()) return false;
        if (cacheManager == null) {
            Log.e(TAG, "CacheManager not initialized in isNamedAdDownloaded!");
            return false;
        }
        return cacheManager.isNamedAdDownloaded(adName);
    }

    /**
     * Returns null when the SDK is not configured.
     */
    public static CacheManager getCacheManager() {
        if (!ensureConfigured()) return null;
        return cacheManager;
    }

    // Max time to keep the loading overlay while waiting for an on-demand download.
    private static final long LOADING_TIMEOUT_MS = 10 * 1000L;

    /**
     * Runs on the main thread via the handler. It falls back to any cached ad whose file is
     * present, and the ad that timed out is not shown here even if its download finishes later.
     */
    public static void handleAssetTimeout(AtomicBoolean loadingHandled,
                                          AdAsset asset,
                                          ProgressDialog loadingDialog,
                                          Activity activity) {
        // Check if already handled (to prevent race with download completion)
        if (!loadingHandled.compareAndSet(false, true)) {
            return; // Already handled
        }
        
        Log.w(TAG, "⏱️ TIMEOUT: Download timed out after " + (LOADING_TIMEOUT_MS/1000) + "s for ad " + asset.getId() + " - trying cached fallback");
        safeDismiss(loadingDialog, activity);
        
        // Try to show a cached ad as fallback
        AdAsset cachedAd = cacheManager.getCachedAdForOffline();
        if (cachedAd != null && cacheManager.getLocalPathForAsset(cachedAd.getId()) != null) {
            Log.i(TAG, "🔄 TIMEOUT FALLBACK: Showing cached ad " + cachedAd.getId() + " after timeout");
            displayAd(activity, cachedAd, null);
        } else {
            Log.e(TAG, "❌ TIMEOUT FALLBACK: No cached ads available after timeout");
        }
    }
    /**
     * Only dismisses the overlay. No fallback ad is shown for named ads, and the download keeps
     * running.
     */
    public static void handleTimeout(
            AtomicBoolean shouldShowOnComplete,
            String adName, ProgressDialog loadingDialog, Activity activity) {
        if (shouldShowOnComplete.compareAndSet(true, false)) {
            Log.w(TAG, "⏱️ TIMEOUT: Loading overlay dismissed after " + (LOADING_TIMEOUT_MS/1000) +
                  "s for named ad '" + adName + "' - download continues in background");
            safeDismiss(loadingDialog, activity);
        }
    }

    private static void safeDismiss(Dialog dialog, Activity activity) {
        try {
            // Dismissing a dialog whose activity is finishing or destroyed can throw because its
            // window is gone. Such dialogs are left alone, and the catch covers any other failure.
            if (dialog != null && dialog.isShowing() &&
                !activity.isFinishing() && !activity.isDestroyed()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not dismiss dialog: " + e.getMessage());
        }
    }

    // Posts an on-demand download result onto the main thread and finishes the ad show,
    // falling back to a cached ad when the download failed.
    public static void handleDownloadComplete(Runnable timeoutRunnable,
                                                   AtomicBoolean loadingHandled,
                                                   AdAsset asset,
                                                   ProgressDialog loadingDialog,
                                                   Activity activity,
                                                   boolean success,
                                                   String localPath) {
        mainThreadHandler.post(() -> {
            // Removed before the flag check so the timeout cannot fire after this result,
            // whichever branch follows.
            mainThreadHandler.removeCallbacks(timeoutRunnable);
            // If the timeout won, this result is ignored; the timeout's fallback may already be on
            // screen.
            if (!loadingHandled.compareAndSet(false, true)) {
                Log.d(TAG, "📥 ON-DEMAND: Download completed but timeout already triggered for ad " + asset.getId());
                return;
            }
            safeDismiss(loadingDialog, activity);
            if (success && localPath != null) {
                Log.i(TAG, "📥 ON-DEMAND: Download complete for ad " + asset.getId() + " - displaying");
                displayAd(activity, asset, null);
            } else {
                Log.e(TAG, "❌ ON-DEMAND: Download failed for ad " + asset.getId() + " - trying cached fallback");
                AdAsset cachedAd = cacheManager.getCachedAdForOffline();
                if (cachedAd != null && cacheManager.getLocalPathForAsset(cachedAd.getId()) != null) {
                    Log.i(TAG, "🔄 FALLBACK: Showing cached ad " + cachedAd.getId() + " after download failure");
                    displayAd(activity, cachedAd, null);
                } else {
                    Log.e(TAG, "❌ FALLBACK: No cached ads available as fallback");
                }
            }
        });
    }
}
