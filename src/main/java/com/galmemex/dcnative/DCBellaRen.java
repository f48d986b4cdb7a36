/*
 * Wraps the static DonkeyAdSdk behind static calls. Most public calls first run ensureInit, which
 * initializes the SDK once with the current Activity and registers the single instance as its
 * listener. The Activity comes from DCApplication.getContext, so until that context is an
 * Activity, calls return false or do nothing and a later call retries init. Showing ads and the
 * test survey is posted to the UI thread, while availability checks run on the caller's thread.
 * The instance also remembers the last user ID sent, so repeated updates skip the preload, and its
 * listener callbacks only log.
 */
package com.galmemex.dcnative;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.model.AdAsset;

import java.lang.reflect.Method;
import java.util.List;

// Wrapper around the BellaRen SDK: lazy init, ad availability, showing ads
// and a developer test survey.
public class DCBellaRen implements DonkeyAdSdk.AdSdkListener{
    /**
     * Passed both to DonkeyAdSdk.initialize and to the survey SDK's initialize.
     */
    private static final String APP_TOKEN = "YOUR_BELLAREN_APP_TOKEN";
    /**
     * Created only inside ensureInit after an Activity was found; a null value is how callers tell
     * that init never got that far.
     */
    private static DCBellaRen m_instance;
    /**
     * Once true, ensureInit returns at once, so the SDK is initialized at most once per process.
     */
    private static boolean sInitialized = false;
    /**
     * Last user ID handed to the SDK; starts at 0, and since updates need an ID above 1, the first
     * accepted ID always counts as a change.
     */
    private int mUserId = 0;

    private DCBellaRen() {}

    /**
     * Initialize the BellaRen SDK (lazy -- called automatically on first use).
     */
    public static void ensureInit() {
        if (sInitialized) return;
        Activity activity = getActivity();
        if (activity == null) {
            DCNatives.dcLog("DCBellaRen", "Cannot init: no activity");
            return;
        }
        // The instance has to exist before setListener so the SDK is given a non-null listener.
        getInstance();
        DCNatives.dcLog("DCBellaRen", "Initializing BellaRen SDK for token \"" + APP_TOKEN + "\"...");
        DonkeyAdSdk.setListener(m_instance);
        DonkeyAdSdk.initialize(activity, APP_TOKEN);
        // Set only after initialize returns normally; if it throws, the flag stays false and the
        // next call tries again.
        sInitialized = true;
        DCNatives.dcLog("DCBellaRen", "BellaRen SDK initialized");
    }

    private static Activity getActivity() {
        try {
            // When getContext returns the application context, the cast throws ClassCastException
            // and null is returned; a NullPointerException from getContext before onCreate is
            // caught the same way.
            return (Activity) DCApplication.getContext();
        } catch (Exception e) {
            DCNatives.dcLog("DCBellaRen", "getActivity failed: " + e.getMessage());
            return null;
        }
    }

    public static String getBellaRenStats() {
        // Does not call ensureInit, so this reports not initialized until some other call has
        // initialized the SDK.
        if (m_instance == null || !sInitialized) {
            return "BellaRen SDK not initialized";
        }
        try {
            StringBuilder sb = new StringBuilder();
            List<AdAsset> allAds = DonkeyAdSdk.checkLoadedAssets(false);
            List<AdAsset> namedAds = DonkeyAdSdk.checkLoadedAssets(true);
            sb.append("=== BellaRen Statistics ===\n");
            sb.append("Total cached ads: ").append(allAds.size()).append("\n");
            sb.append("Named ads: ").append(namedAds.size()).append("\n");
            // The non-named count is the difference of the two lists; for example, 5 cached ads
            // with 2 named gives 3.
            sb.append("Non-named ads: ").append(allAds.size() - namedAds.size()).append("\n");
            sb.append("Ad available: ").append(DonkeyAdSdk.adAvailable() ? "YES" : "NO").append("\n\n");
            sb.append("=== Per-Ad Details ===\n");
            for (AdAsset ad : allAds) {
                sb.append("ID: ").append(ad.getId()).append("\n");
                if (ad.getName() != null && !ad.getName().isEmpty()) {
                    sb.append("  Name: ").append(ad.getName()).append("\n");
                }
                sb.append("  Named: ").append(ad.isNamedAd() ? "YES" : "NO").append(", Type: ").append(ad.getType()).append("\n");
                sb.append("  Shown: ").append(ad.getShowCount()).append("x").append(", Clicked: ").append(ad.getClickCounter()).append("x\n\n");
            }
            // An empty cache still prints both headers, then this line.
            if (allAds.isEmpty()) {
                sb.append("No ads cached.\n");
            }
            return sb.toString();
        } catch (Exception e) {
            DCNatives.dcLog("DCBellaRen", "Error getting stats: " + e.getMessage());
            // The error comes back as the result text instead of an exception, so the caller
            // always gets a string.
            return "Error getting stats: " + e.getMessage();
        }
    }

    private static DCBellaRen getInstance() {
        if (m_instance == null) m_instance = new DCBellaRen();
        return m_instance;
    }

    /**
     * Returns true if any ad is loaded and available to show.
     */
    public static boolean isDonkeyAdAvailable() {
        ensureInit();
        // Null here means ensureInit found no Activity.
        if (m_instance == null) return false;
        return DonkeyAdSdk.adAvailable();
    }

    /**
     * Returns true if a specific named ad is loaded and available to show.
     */
    public static boolean isNamedDonkeyAdAvailable(String name) {
        ensureInit();
        if (m_instance == null) {
            DCNatives.dcLog("DCBellaRen", "SDK not initialized, cannot check named ad");
            return false;
        }
        return DonkeyAdSdk.isNamedAdAvailable(name);
    }

    /**
     * Show the next available donkeyAd.
     */
    public static void showDonkeyAd() {
        ensureInit();
        if (m_instance == null) {
            DCNatives.dcLog("DCBellaRen", "SDK not initialized, cannot show ad");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            DCNatives.dcLog("DCBellaRen", "showDonkeyAd: no activity");
            return;
        }
        if (DonkeyAdSdk.adAvailable()) {
            DCNatives.dcLog("DCBellaRen", "donkeyAd available -> call showNextAd...");
            // The Activity captured here is used on the UI thread; exceptions there are caught and
            // logged, since they cannot reach this caller.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DonkeyAdSdk.showNextAd(activity);
                    } catch (Exception e) {
                        DCNatives.dcLog("DCBellaRen", "Error showing DonkeyAd: " + e.getMessage());
                    }
                }
            });
        } else {
            DCNatives.dcLog("DCBellaRen", "No donkeyAd available to show");
        }
    }

    /**
     * Show a specific named ad.
     */
    public static void showNamedDonkeyAd(String name) {
        ensureInit();
        if (m_instance == null) {
            DCNatives.dcLog("DCBellaRen", "SDK not initialized, cannot show named ad");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            DCNatives.dcLog("DCBellaRen", "showNamedDonkeyAd: no activity");
            return;
        }
        if (DonkeyAdSdk.isNamedAdAvailable(name)) {
            DCNatives.dcLog("DCBellaRen", "Named ad available: " + name + " -> showing...");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The two trailing arguments are passed as null.
                        DonkeyAdSdk.showNamedAd(activity, name, null, null);
                    } catch (Exception e) {
                        DCNatives.dcLog("DCBellaRen", "Error showing named DonkeyAd: " + e.getMessage());
                    }
                }
            });
        } else {
            DCNatives.dcLog("DCBellaRen", "Named ad not available: " + name);
        }
    }

    /**
     * Developer test tool: creates the test survey and shows the first cached
     * survey. Reflection keeps this a safe no-op when the survey SDK isn't
     * bundled.
     */
    public static void showTestSurvey() {
        try {
            // Looked up first, so when the class is absent the call ends in the
            // ClassNotFoundException branch before any init or UI work.
            Class<?> surveyClass = Class.forName("com.bellaren.sdk.SurveySDK");
            ensureInit();
            Activity activity = getActivity();
            if (activity == null) {
                DCNatives.dcLog("DCBellaRen", "showTestSurvey: no activity");
                return;
            }

            // Reinitializes the survey SDK with the application context on every call.
            surveyClass.getMethod("initialize", Context.class, String.class).invoke(null, activity.getApplicationContext(), APP_TOKEN);
            surveyClass.getMethod("createTestSurvey").invoke(null);

            final Method getCachedIds = surveyClass.getMethod("getCachedSurveyIdsArray");
            final Method showSurvey = surveyClass.getMethod("showSurvey", String.class, Activity.class);
            // A one-element array, because the anonymous Runnable cannot assign to a captured
            // local but can change an array slot.
            final boolean[] shown = {false};
            final Runnable tryShow = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The delayed retry is for a survey not cached yet; one shown needs no second.
                        if (shown[0]) return;
                        // Only the first cached id is tried.
                        String[] ids = (String[]) getCachedIds.invoke(null);
                        if (ids == null || ids.length <= 0) {
                            DCNatives.dcLog("DCBellaRen", "showTestSurvey: no survey in cache");
                            return;
                        }

                        Boolean presented = (Boolean) showSurvey.invoke(null, ids[0], activity);
                        // Only an exact TRUE counts; a null or false result leaves the delayed
                        // attempt free to try again.
                        shown[0] = Boolean.TRUE.equals(presented);
                        if (shown[0]) DCNatives.dcLog("DCBellaRen", "Test survey presented");
                    } catch (Exception e) {
                        DCNatives.dcLog("DCBellaRen", "showTestSurvey tryShow failed: " + e.getMessage());
                    }
                }
            };

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Try right away, then once more after a short delay in
                    // case the test survey isn't cached yet.
                    tryShow.run();
                    // The second attempt runs 500 ms later on the main looper and returns at once
                    // if the first one succeeded.
                    new Handler(Looper.getMainLooper()).postDelayed(tryShow, 500);
                }
            });
        } catch (ClassNotFoundException e) {
            DCNatives.dcLog("DCBellaRen", "showTestSurvey: Survey SDK not in library");
        } catch (Exception e) {
            DCNatives.dcLog("DCBellaRen", "showTestSurvey failed: " + e.getMessage());
        }
    }

    /**
     * Update the BellaRen user session. Only triggers a preload + user ID set
     * when the ID actually changes (avoids re-fetching ad assets for the same user).
     *
     * @param userId the player's user ID
     */
    public static void updateBellaRenUserId(int userId) {
        ensureInit();
        if (m_instance == null) {
            DCNatives.dcLog("DCBellaRen", "SDK not initialized, cannot update user ID");
            return;
        }

        // Rejects 0, 1 and negative IDs; for example, 1 is skipped and 2 is accepted.
        if (userId <= 1) {
            DCNatives.dcLog("DCBellaRen", "Invalid user ID provided (got " + userId + "), skipping update");
            return;
        }

        // Calling with 42 twice sets the ID and preloads the first time, then only logs the second
        // time.
        if (userId != m_instance.mUserId) {
            DCNatives.dcLog("DCBellaRen", "updateBellaRenUserId: " + userId);
            DonkeyAdSdk.setUserId(Integer.toString(userId));
            DonkeyAdSdk.preloadAssets();
            // Stored only after both SDK calls return, so if either throws, the next call with the
            // same ID tries again.
            m_instance.mUserId = userId;
        } else {
            DCNatives.dcLog("DCBellaRen", "User ID unchanged (" + userId + "), skipping preload");
        }
    }

    // ==================== AdSdkListener callbacks ====================
    @Override
    public void onAdsLoaded(java.util.List<AdAsset> assets) {
        // A null list is logged as 0 assets.
        DCNatives.dcLog("DCBellaRen", "onAdsLoaded: " + (assets != null ? assets.size() : 0) + " assets");
    }

    @Override
    public void onAdShown(AdAsset asset, String impressionId) {
        DCNatives.dcLog("DCBellaRen", "onAdShown: " + (asset != null ? asset.getId() : "?") + ", impression: " + impressionId);
    }

    @Override
    public void onAdClicked(AdAsset asset, String impressionId) {
        DCNatives.dcLog("DCBellaRen", "onAdClicked: " + (asset != null ? asset.getId() : "?"));
    }

    @Override
    public void onAdClosed(AdAsset asset, String impressionId) {
        DCNatives.dcLog("DCBellaRen", "onAdClosed: " + (asset != null ? asset.getId() : "?"));
    }
}
