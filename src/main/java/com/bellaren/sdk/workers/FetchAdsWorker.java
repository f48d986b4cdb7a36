/*
 * Fetches the ad list for the host app in the background, updates the local asset cache from it
 * and schedules one download job per asset that still needs fetching. doWork builds a GET query
 * from worker input, screen size, device and app identifiers and the IDs already cached, then
 * reads the response body once. It parses that same string three ways: org.json for the playables
 * switch, Gson for the ad list and configuration, and a Gson tree for the removal list. Cache
 * removals from the server run before the new list is applied. enqueueDownloadTasks then turns
 * each returned asset into a uniquely named DownloadAssetWorker request.
 */
package com.bellaren.sdk.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bellaren.sdk.AdConfiguration;
import com.bellaren.sdk.CacheManager;
import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.DonkeyDeviceId;
import com.bellaren.sdk.model.AdAsset;
import com.bellaren.sdk.model.AdListResponse;
import com.bellaren.sdk.networking.NetworkClient;
import com.bellaren.sdk.util.SingularLinkPopulator;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs on WorkManager's background thread, so its blocking network call and synchronous parsing
 * stay off the main thread.
 */
public class FetchAdsWorker extends Worker {

    private static final String TAG = "FetchAdsWorker";

    /**
     * Fallback endpoint, passed as the default when the ad-list URL preference is read.
     */
    private static final String BASE_URL = "https://ads-backend.example/ads";

    /**
     * Input-data keys the caller must fill; the user ID key is also reused as the query parameter
     * name.
     */
    public static final String KEY_CLIENT_TOKEN = "client_token";
    public static final String KEY_USER_ID = "user_id";

    public FetchAdsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Result mapping: failure for a missing cache manager or token, a null body, a Gson syntax
     * error or a non-2xx status below 500; retry for 5xx and for any thrown exception; success
     * once the list is applied.
     */
    @NonNull
    @Override
    public Result doWork() {
        String clientToken = getInputData().getString(KEY_CLIENT_TOKEN);
        String userId = getInputData().getString(KEY_USER_ID);

        // getRealMetrics includes system bar areas; if no WindowManager is returned the metrics
        // stay zero and the query carries width=0 and height=0.
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(displayMetrics);
        }
        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;
        Log.d(TAG, "Device resolution: " + deviceWidth + "x" + deviceHeight);

        CacheManager cacheManager = DonkeyAdSdk.getCacheManager();
        // Both guards run after the display is measured but before any network work; either one
        // ends the job for good instead of retrying.
        if (cacheManager == null) {
            Log.e(TAG,"CacheManager instance is null. Cannot proceed.");
            return Result.failure();
        }

        if (clientToken == null || clientToken.isEmpty()) {
            Log.e(TAG, "Client token is missing.");
            return Result.failure();
        }

        Log.i(TAG, "Starting ad fetch for token.");
        OkHttpClient client = NetworkClient.getInstance();

        // Every value goes through appendQueryParameter, which encodes it, so model names or
        // language tags with spaces or symbols stay valid in the URL.
        Uri.Builder uriBuilder = Uri.parse(DonkeyAdSdk.getServerUrl(getApplicationContext(), DonkeyAdSdk.PREF_AD_LIST_URL, BASE_URL))
                .buildUpon()
                .appendQueryParameter("client_token", clientToken)
                .appendQueryParameter("width", String.valueOf(deviceWidth))
                .appendQueryParameter("height", String.valueOf(deviceHeight))
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("device_model", Build.MODEL)
                .appendQueryParameter("os_version", "Android " + Build.VERSION.RELEASE)
                .appendQueryParameter("screen_resolution", deviceWidth + "x" + deviceHeight)
                .appendQueryParameter("language", Locale.getDefault().toLanguageTag())
                .appendQueryParameter("package", getApplicationContext().getPackageName());

        if (userId != null && !userId.isEmpty()) {
            uriBuilder.appendQueryParameter(KEY_USER_ID, userId);
        }

        // ANDROID_ID is added only when present, while the SDK's own device ID is always sent.
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null && !deviceId.isEmpty()) {
            uriBuilder.appendQueryParameter("device_id", deviceId);
        }

        String donkeyId = DonkeyDeviceId.getOrCreate(getApplicationContext());
        uriBuilder.appendQueryParameter("donkey_device_id", donkeyId);

        // A missing package or a null versionName just drops app_version; the fetch goes on.
        try {
            String packageName = getApplicationContext().getPackageName();
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            String appVersion = packageInfo.versionName;
            if (appVersion != null)
                uriBuilder.appendQueryParameter("app_version", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not get host app version", e);
        }

        uriBuilder.appendQueryParameter("sdk_version", "1.0.81");
        uriBuilder.appendQueryParameter("sdk_version_number", String.valueOf(131));
        uriBuilder.appendQueryParameter("creative_schedule", "1");
        uriBuilder.appendQueryParameter("playable_mraid_v1", "1");

        List<String> cachedIds = cacheManager.getCachedCampaignAssetIds();
        if (!cachedIds.isEmpty()) {
            // At most the first 64 cached IDs are sent, keeping the URL bounded; with 100 cached
            // IDs, indices 0 to 63 go out as one comma-joined value.
            String idsParam = TextUtils.join(",", cachedIds.subList(0, Math.min(cachedIds.size(), 64)));
            uriBuilder.appendQueryParameter("cached_ids", idsParam);
        }

        String gaid = SingularLinkPopulator.getAdvertisingId(getApplicationContext());
        // The advertising ID is left out when it is null, empty or starts with the zero-filled
        // prefix.
        if (gaid != null
                && !gaid.isEmpty()
                && !gaid.startsWith("00000000-0000-0000")) {
            uriBuilder.appendQueryParameter("gaid", gaid);
        }

        String fetchUrl = uriBuilder.build().toString();
        Log.d(TAG, "Built URL with all parameters.");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(fetchUrl);
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();

        // try-with-resources closes the response and its body on every return path.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                if (response.body() == null) {
                    Log.e(TAG, "Fetch ads failed: Empty response body");
                    return Result.failure();
                }

                // The body can be read only once, so this string is reused for all three parses
                // below.
                String responseBodyString = response.body().string();

                // --- Config Parsing ---
                final JSONObject json = new JSONObject(responseBodyString);
                final JSONObject config = json.optJSONObject("config");

                // Playable assets are removed only when the key exists and optBoolean yields
                // false; a missing key leaves them alone, and a value such as "yes" counts as
                // disabled because only true or "true" reads as true.
                if (config != null && config.has("playablesEnabled")) {
                    boolean playablesDisabled = !config.optBoolean("playablesEnabled");

                    if(playablesDisabled) {
                        DonkeyAdSdk.getCacheManager().removePlayableAssets();
                    }
                }
                // ----------------------

                Log.d(TAG, "Received ad list JSON: " + responseBodyString);
                Gson gson = new Gson();
                List<AdAsset> adList;

                try {
                    // Fields missing from the JSON come back null in the wrapper, so a body
                    // without adList becomes an empty list here rather than a failure.
                    AdListResponse responseWrapper = gson.fromJson(responseBodyString, AdListResponse.class);
                    if (responseWrapper != null) {
                        adList = responseWrapper.getAdList();
                        if (adList == null) { // Handle case where "adList" field is missing or null
                            adList = new ArrayList<>();
                            Log.w(TAG, "Parsed response wrapper, but 'adList' field was null. Treating as empty.");
                        }

                        // Server configuration is applied only when present; an absent config
                        // keeps the current AdConfiguration unchanged.
                        AdConfiguration.ConfigData newConfig = responseWrapper.getConfig();
                        if (newConfig != null) {
                            AdConfiguration adConfig = AdConfiguration.getInstance(getApplicationContext());
                            adConfig.updateConfiguration(newConfig);
                            Log.i(TAG, "Updated ad configuration from server: " + adConfig.getConfigurationString());
                        }
                    } else {
                        Log.e(TAG, "Parsed response wrapper is null. JSON might not match AdListResponse structure.");
                        adList = new ArrayList<>(); // Treat as empty list
                    }
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "Failed to parse ad list JSON: " + e.getMessage());
                    return Result.failure();
                }

                Log.i(TAG, "Fetched " + adList.size() + " ad assets from JSON.");

                SharedPreferences sdkPrefs = getApplicationContext().getSharedPreferences("bellaren_prefs", Context.MODE_PRIVATE);
                // When the named_ads_only preference is set, assets with a null or empty name are
                // dropped; from 5 assets where 2 have no name, 3 are kept and passed on.
                if (sdkPrefs.getBoolean("named_ads_only", false)) {
                    List<AdAsset> filtered = new ArrayList<>();
                    for (AdAsset asset : adList) {
                        if (asset.getName() != null && !asset.getName().isEmpty()) filtered.add(asset);
                    }
                    Log.i(TAG, "Named-ads-only mode: keeping " + filtered.size() + " of " + adList.size() + " assets.");
                    adList = filtered;
                }

                // --- Parse cachedAdsToRemove BEFORE updating cache ---
                try {
                    // Any problem in this block, such as a top level that is not an object, is
                    // logged and skipped so the list update still happens.
                    JsonElement parsedJson = JsonParser.parseString(responseBodyString);
                    JsonObject topObj = parsedJson.getAsJsonObject();
                    if (topObj.has("cachedAdsToRemove")
                            && topObj.get("cachedAdsToRemove") instanceof JsonArray) {
                        List<String> idsToRemove = new ArrayList<>();
                        JsonArray arr = (JsonArray) topObj.get("cachedAdsToRemove");
                        for (JsonElement el : arr) {
                            // Only primitive entries are taken; objects, arrays and JSON null are
                            // skipped, and a number such as 42 is added as the string "42".
                            if (el != null && el instanceof JsonPrimitive) {
                                idsToRemove.add(el.getAsString());
                            }
                        }
                        cacheManager.removeAssetsFromServerInstruction(idsToRemove);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not read cachedAdsToRemove from fetch response: " + e.getMessage());
                }

                // updateAssetList returns the assets that still need downloading, which decides
                // between the two branches below.
                List<AdAsset> assetsToDownload = cacheManager.updateAssetList(adList);

                if (assetsToDownload.isEmpty()) {
                    Log.i(TAG, "Asset list updated. No new downloads required.");
                    // No download worker will run, so completion is reported straight away.
                    cacheManager.checkAndNotifyDownloadsComplete();
                } else {
                    Log.i(TAG, "Asset list updated. Enqueueing " + assetsToDownload.size() + " download tasks.");
                    enqueueDownloadTasks(assetsToDownload, getApplicationContext());
                }
                return Result.success();
            } else {
                Log.e(TAG, "Fetch ads failed: " + response.code() + " - " + response.message());
                // 5xx responses are treated as temporary and retried with WorkManager backoff;
                // redirects and 4xx are treated as final.
                return (response.code() >= 500) ? Result.retry() : Result.failure();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching ads", e);
            // Every exception ends in Retry. This includes network errors and a body that org.json
            // cannot parse, while a Gson JsonSyntaxException above ends in Failure.
            return Result.retry();
        }
    }

    /**
     * Schedules one delayed, network-constrained download job per asset, keyed by asset ID so
     * repeated fetches do not stack duplicates.
     */
    private void enqueueDownloadTasks(List<AdAsset> assetsToDownload, Context context) {
        if (assetsToDownload == null || assetsToDownload.isEmpty()) {
            Log.w(TAG, "enqueueDownloadTasks called with empty list, should have been handled earlier.");
            return;
        }

        Log.i(TAG, "Enqueueing " + assetsToDownload.size() + " download tasks.");
        WorkManager workManager = WorkManager.getInstance(context);

        for (AdAsset asset : assetsToDownload) {
            // Network type: UNMETERED (Wi-Fi) or CONNECTED (any network)
            NetworkType networkType;
            // Wi-Fi-only assets wait for an unmetered network; others run on any connection.
            if (asset.isWifiOnly()) {
                networkType = NetworkType.UNMETERED;
                Log.d(TAG, "Asset " + asset.getId() + " requires UNMETERED (Wi-Fi) network.");
            } else {
                networkType = NetworkType.CONNECTED;
                Log.d(TAG, "Asset " + asset.getId() + " requires CONNECTED network.");
            }
            Set contentUriTriggers = new LinkedHashSet<>();
            // Arguments follow the Constraints constructor order: no charging, idle or battery
            // requirement, storage must not be low, no content-trigger delays and an empty trigger
            // set.
            Constraints constraints = new Constraints(networkType, false, false, false, true, -1L, -1L, contentUriTriggers);

            Map<String, Object> dataMap = new HashMap<>();
            // These three keys form the whole input the download job receives for one asset.
            dataMap.put("asset_id", asset.getId());
            dataMap.put("asset_url", asset.getUrl());
            dataMap.put("asset_type", asset.getType());
            Data inputData = new Data(dataMap);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadAssetWorker.class);
            // Configure the WorkSpec held by the builder
            builder.setInputData(inputData);
            builder.setConstraints(constraints);

            // The tag matches the unique work name, so jobs for one asset can be looked up or
            // cancelled by tag as well.
            builder.addTag("downloadAssetWork_" + asset.getId());
            // Each download starts no sooner than ten seconds after enqueueing.
            builder.setInitialDelay(10000, TimeUnit.MILLISECONDS);

            // Get the built work request
            OneTimeWorkRequest oneTimeWorkRequest = builder.build();

            // Enqueue using the unique work method
            workManager.enqueueUniqueWork(
                    "downloadAssetWork_" + asset.getId(), // Unique name
                    ExistingWorkPolicy.KEEP, // What to do if work with same name exists
                    oneTimeWorkRequest // The work request
            );
        }
    }
}
