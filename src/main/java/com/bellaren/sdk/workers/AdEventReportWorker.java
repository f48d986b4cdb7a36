/*
 * Runs as a WorkManager task that turns one ad or attribution event, passed in as input data, into
 * a JSON POST to a reporting server. doWork checks the input and builds a flat string map of event
 * fields, device facts and app and SDK versions. It copies that map into an object map so
 * impression reports can carry nested cache statistics, then sends it synchronously with the
 * shared OkHttp client. The reply decides the WorkManager result: a 2xx with status "ok" succeeds,
 * acknowledges install events and hands the body to processCachedAdsToRemove, while timeouts,
 * throttling, server errors, network errors and unreadable replies ask for a retry.
 */
package com.bellaren.sdk.workers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bellaren.sdk.networking.NetworkClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each run reports the single event described by its input Data, so whoever enqueues it must
 * supply the KEY_* values and the plain string keys that doWork reads.
 */
public class AdEventReportWorker extends Worker {
    private static final String TAG = "AdEventReportWorker";
    /**
     * Passed as the default argument to DonkeyAdSdk.getServerUrl, together with PREF_EVENT_URL,
     * when the request URL is built.
     */
    private static final String BASE_URL = "https://reporting.adsdk.example/ads";
    /**
     * Sent as sdk_version unless the input data supplies its own sdk_version, which overwrites it.
     */
    private static final String SDK_VERSION_VALUE = "1.0.81";

    /**
     * Accepted event types; doWork also accepts the plain string "attribution_stage", which has no
     * constant here.
     */
    public static final String EVENT_TYPE_IMPRESSION = "impression";
    public static final String EVENT_TYPE_CLICK = "click";
    public static final String EVENT_TYPE_CLOSE = "close";
    public static final String EVENT_TYPE_INSTALL = "install";
    public static final String EVENT_TYPE_SINGULAR_LINK = "singular_link";

    /**
     * Input Data keys read by doWork; asset_id may be absent only for install, singular_link and
     * attribution_stage events.
     */
    public static final String KEY_ASSET_ID = "asset_id";
    public static final String KEY_CLIENT_TOKEN = "client_token";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_IMPRESSION_HASH = "impression_hash";

    /**
     * Attribution inputs; the two timestamp keys are read as longs and reach the payload only when
     * greater than zero.
     */
    public static final String KEY_INSTALL_REFERRER = "install_referrer";
    public static final String KEY_EXTERNAL_TRACKER = "external_tracker";
    public static final String KEY_REFERRER_CLICK_TS = "referrer_click_ts";
    public static final String KEY_INSTALL_BEGIN_TS = "install_begin_ts";

    /**
     * Optional asset details, each copied into the payload only when non-null and non-empty.
     */
    public static final String KEY_ASSET_URL = "asset_url";
    public static final String KEY_ASSET_LINK = "asset_link";
    public static final String KEY_ASSET_NAME = "asset_name";
    public static final String KEY_ASSET_VIEW_THROUGH_LINK = "asset_view_through_link";

    /**
     * JSON field names in the request body; many share the text of the KEY_* input names but are
     * kept as separate constants.
     */
    private static final String PAYLOAD_KEY_ID = "id";
    private static final String PAYLOAD_KEY_TIMESTAMP = "timestamp";
    private static final String PAYLOAD_KEY_PLATFORM = "platform";
    private static final String PAYLOAD_KEY_CLIENT_TOKEN = "client_token";
    private static final String PAYLOAD_KEY_TYPE = "type";
    private static final String PAYLOAD_KEY_USER_ID = "user_id";
    private static final String PAYLOAD_KEY_IMPRESSION_HASH = "impression_hash";
    private static final String PAYLOAD_KEY_DEVICE_MODEL = "device_model";
    private static final String PAYLOAD_KEY_OS_VERSION = "os_version";
    private static final String PAYLOAD_KEY_DEVICE_ID = "device_id";
    private static final String PAYLOAD_KEY_DONKEY_DEVICE_ID = "donkey_device_id";
    private static final String PAYLOAD_KEY_SCREEN_RESOLUTION = "screen_resolution";
    private static final String PAYLOAD_KEY_PACKAGE = "package";
    private static final String PAYLOAD_KEY_LANGUAGE = "language";
    private static final String PAYLOAD_KEY_APP_VERSION = "app_version";
    private static final String PAYLOAD_KEY_SDK_VERSION = "sdk_version";
    private static final String PAYLOAD_KEY_SDK_VERSION_NUMBER = "sdk_version_number";

    private static final String PAYLOAD_KEY_INSTALL_REFERRER = "install_referrer";
    private static final String PAYLOAD_KEY_REFERRER_CLICK_TS = "referrer_click_ts";
    private static final String PAYLOAD_KEY_INSTALL_BEGIN_TS = "install_begin_ts";

    private static final String PAYLOAD_KEY_ASSET_URL = "asset_url";
    private static final String PAYLOAD_KEY_ASSET_LINK = "asset_link";
    private static final String PAYLOAD_KEY_ASSET_NAME = "asset_name";
    private static final String PAYLOAD_KEY_ASSET_VIEW_THROUGH_LINK = "asset_view_through_link";

    /**
     * Advertising ID field, left out when the lookup throws or returns null or an empty string.
     */
    private static final String PAYLOAD_KEY_GAID = "gaid";

    /**
     * Body media type; the builder also sets a Content-Type header explicitly before the request
     * is built.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public AdEventReportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Processes server response for asset removal instructions
     * Server may include "cachedAdsToRemove" array to indicate assets that should be deleted
     */
    private void processCachedAdsToRemove(String responseBody) {
        if (responseBody == null || responseBody.isEmpty()) {
            return;
        }

        try {
            // A body that is not a JSON object, such as a top-level array, throws here, and the
            // catch below only logs it, so removal instructions never change the worker's result.
            com.google.gson.JsonObject jsonResponse = com.google.gson.JsonParser.parseString(responseBody).getAsJsonObject();
            
            if (!jsonResponse.has("cachedAdsToRemove")) {
                Log.d(TAG, "No cachedAdsToRemove in server response");
                return;
            }

            // Gson casts the field, so a string or JSON null under this key throws and lands in
            // the catch rather than reaching the size check.
            com.google.gson.JsonArray removeArray = jsonResponse.getAsJsonArray("cachedAdsToRemove");
            
            if (removeArray == null || removeArray.size() == 0) {
                Log.d(TAG, "cachedAdsToRemove array is empty");
                return;
            }

            // Extract asset IDs to remove
            List<String> assetIdsToRemove = new ArrayList<>();
            for (com.google.gson.JsonElement element : removeArray) {
                // Numbers become their text, so 42 becomes "42"; a nested object, array or JSON
                // null throws and abandons the whole list.
                String assetId = element.getAsString();
                // Blank IDs are dropped, but kept IDs are passed on untrimmed, so " abc" keeps its
                // leading space.
                if (assetId != null && !assetId.trim().isEmpty()) {
                    assetIdsToRemove.add(assetId);
                }
            }

            if (!assetIdsToRemove.isEmpty()) {
                Log.i(TAG, "Server instructed to remove " + assetIdsToRemove.size() + " cached ads: " + assetIdsToRemove);
                
                // Remove assets via CacheManager
                com.bellaren.sdk.CacheManager cacheManager = com.bellaren.sdk.DonkeyAdSdk.getCacheManager();
                // Without a cache manager the instruction is only logged; it is not stored for a
                // later attempt.
                if (cacheManager != null) {
                    cacheManager.removeAssetsFromServerInstruction(assetIdsToRemove);
                } else {
                    Log.w(TAG, "CacheManager not available, cannot remove outdated cached ads");
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Failed to process cachedAdsToRemove from server response", e);
        }
    }

    /**
     * Returns failure for missing or unknown input so WorkManager does not rerun a request that
     * cannot succeed, and retry for transient delivery problems, as decided in the response
     * handling at the end.
     */
    @Override
    public Result doWork() {
        String assetId = getInputData().getString(KEY_ASSET_ID);
        String clientToken = getInputData().getString(KEY_CLIENT_TOKEN);
        String userId = getInputData().getString(KEY_USER_ID);
        // A missing timestamp falls back to the start of this run, so a retried job without one
        // reports a later time on each attempt.
        long actualEventTimestamp = getInputData().getLong(KEY_TIMESTAMP, System.currentTimeMillis());
        String eventType = getInputData().getString(KEY_EVENT_TYPE);
        String impressionHash = getInputData().getString(KEY_IMPRESSION_HASH);

        String assetUrl = getInputData().getString(KEY_ASSET_URL);
        String assetLink = getInputData().getString(KEY_ASSET_LINK);
        String assetName = getInputData().getString(KEY_ASSET_NAME);
        String assetViewThroughLink = getInputData().getString(KEY_ASSET_VIEW_THROUGH_LINK);

        // isInstall alone adds the install-only fields and triggers acknowledgement;
        // isInstallOrSingular only relaxes the asset ID requirement and the event-type check.
        boolean isInstall = EVENT_TYPE_INSTALL.equals(eventType);
        boolean isInstallOrSingular = isInstall
                || EVENT_TYPE_SINGULAR_LINK.equals(eventType)
                || "attribution_stage".equals(eventType);
        String installReferrer = getInputData().getString(KEY_INSTALL_REFERRER);
        String externalTracker = getInputData().getString(KEY_EXTERNAL_TRACKER);
        long referrerClickTs = getInputData().getLong(KEY_REFERRER_CLICK_TS, 0L);
        long installBeginTs = getInputData().getLong(KEY_INSTALL_BEGIN_TS, 0L);

        // Runs before the type check, so a null eventType never reaches the equals calls below.
        if (clientToken == null || eventType == null || (assetId == null && !isInstallOrSingular)) {
            Log.e(TAG, "Missing required data (assetId, clientToken, or eventType) for event report. Cannot proceed.");
            return Result.failure();
        }

        // Example: "view" with an asset ID fails here, while "install" passes because
        // isInstallOrSingular is true.
        if (!isInstallOrSingular && !eventType.equals(EVENT_TYPE_IMPRESSION)
                && !eventType.equals(EVENT_TYPE_CLICK) && !eventType.equals(EVENT_TYPE_CLOSE)) {
            Log.e(TAG, "Invalid event type: " + eventType);
            return Result.failure();
        }

        // Attribution events without an asset use the event type as the id, e.g. "singular_link".
        if (assetId == null) assetId = eventType;

        // Built per run because SimpleDateFormat is not thread-safe; it formats in UTC with a
        // literal Z and drops the milliseconds.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedTimestamp = isoFormat.format(new Date(actualEventTimestamp));

        Log.i(TAG, "Preparing to report " + eventType + " event for asset: " + assetId +
                (impressionHash != null ? " with impression hash: " + impressionHash : "") +
                " at " + formattedTimestamp);

        // Later puts overwrite earlier ones, so order matters: install_report replaces an input
        // attribution_stage, and input version strings replace the computed ones.
        Map<String, String> basePayload = new HashMap<>();
        basePayload.put(PAYLOAD_KEY_ID, assetId);
        basePayload.put(PAYLOAD_KEY_TIMESTAMP, formattedTimestamp);
        basePayload.put(PAYLOAD_KEY_PLATFORM, "android");
        basePayload.put(PAYLOAD_KEY_CLIENT_TOKEN, clientToken);
        basePayload.put(PAYLOAD_KEY_TYPE, eventType);
        
        // A caller-supplied event_id lets one event keep a single ID; otherwise the work request's
        // UUID is used, which stays the same across retries of this request.
        String eventId = getInputData().getString("event_id");
        if (eventId == null) {
            eventId = getId().toString();
        }
        basePayload.put("event_id", eventId);
        
        // 1-based delivery attempt number
        int attemptCount = getRunAttemptCount();
        // getRunAttemptCount is 0 on the first run, so the first POST sends "1" and the third
        // sends "3".
        basePayload.put("delivery_attempt", String.valueOf(attemptCount + 1));

        // Copied verbatim when present, for every event type.
        String[] attributionKeys = {"installation_id", "attribution_method", "attribution_stage"};
        for (String key : attributionKeys) {
            String value = getInputData().getString(key);
            if (value != null) {
                basePayload.put(key, value);
            }
        }

        // first_install_time_ms is sent as "0" when the input lacks it.
        if (isInstall) {
            long firstInstallTimeMs = getInputData().getLong("first_install_time_ms", 0L);
            basePayload.put("first_install_time_ms", String.valueOf(firstInstallTimeMs));
            // Placed after the attribution loop, so install events always send install_report even
            // when the input carried another stage.
            basePayload.put("attribution_stage", "install_report");
        }

        if (userId != null && !userId.isEmpty()) {
            basePayload.put(PAYLOAD_KEY_USER_ID, userId);
        }
        // Unlike the user ID, an empty impression hash is still sent.
        if (impressionHash != null) {
            basePayload.put(PAYLOAD_KEY_IMPRESSION_HASH, impressionHash);
        }

        if (installReferrer != null && !installReferrer.isEmpty()) {
            basePayload.put(PAYLOAD_KEY_INSTALL_REFERRER, installReferrer);
        }
        if (externalTracker != null && !externalTracker.isEmpty()) {
            basePayload.put(KEY_EXTERNAL_TRACKER, externalTracker);
        }
        if (referrerClickTs > 0) {
            basePayload.put(PAYLOAD_KEY_REFERRER_CLICK_TS, String.valueOf(referrerClickTs));
        }
        if (installBeginTs > 0) {
            basePayload.put(PAYLOAD_KEY_INSTALL_BEGIN_TS, String.valueOf(installBeginTs));
        }

        if (assetUrl != null && !assetUrl.isEmpty()) {
            basePayload.put(PAYLOAD_KEY_ASSET_URL, assetUrl);
        }
        if (assetLink != null && !assetLink.isEmpty()) {
            basePayload.put(PAYLOAD_KEY_ASSET_LINK, assetLink);
        }
        if (assetName != null && !assetName.isEmpty()) {
            basePayload.put(PAYLOAD_KEY_ASSET_NAME, assetName);
        }
        if (assetViewThroughLink != null && !assetViewThroughLink.isEmpty()) {
            basePayload.put(PAYLOAD_KEY_ASSET_VIEW_THROUGH_LINK, assetViewThroughLink);
        }

        basePayload.put(PAYLOAD_KEY_DEVICE_MODEL, android.os.Build.MODEL);
        basePayload.put(PAYLOAD_KEY_OS_VERSION, "Android " + android.os.Build.VERSION.RELEASE);

        // ANDROID_ID can be null, in which case the literal "unknown" is sent.
        String androidId = android.provider.Settings.Secure.getString(
            getApplicationContext().getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID
        );
        basePayload.put(PAYLOAD_KEY_DEVICE_ID, androidId != null ? androidId : "unknown");

        // Sent next to ANDROID_ID as a second device identifier, put into the payload as returned.
        String donkeyDeviceId = com.bellaren.sdk.DonkeyDeviceId.getOrCreate(getApplicationContext());
        basePayload.put(PAYLOAD_KEY_DONKEY_DEVICE_ID, donkeyDeviceId);

        // Wrapped so a failed lookup only drops the gaid field instead of failing the whole
        // report.
        try {
            String gaid = com.bellaren.sdk.util.SingularLinkPopulator.getAdvertisingId(getApplicationContext());
            if (gaid != null && !gaid.isEmpty()) {
                basePayload.put(PAYLOAD_KEY_GAID, gaid);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not retrieve GAID for attribution", e);
        }
        try {
            android.view.WindowManager wm = (android.view.WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                android.view.Display display = wm.getDefaultDisplay();
                android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                // Real metrics give the full display size in pixels, e.g. "1080x2400"; an
                // exception records a distinct error string, so it can be told apart from a
                // missing WindowManager.
                display.getRealMetrics(metrics);
                basePayload.put(PAYLOAD_KEY_SCREEN_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels);
            } else {
                basePayload.put(PAYLOAD_KEY_SCREEN_RESOLUTION, "unknown");
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not get screen resolution", e);
            basePayload.put(PAYLOAD_KEY_SCREEN_RESOLUTION, "error_retrieving_resolution");
        }

        String hostPackageName = getApplicationContext().getPackageName();
        basePayload.put(PAYLOAD_KEY_PACKAGE, hostPackageName);

        // Both a NameNotFoundException for the host's own package and a null versionName end up as
        // "unknown".
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(hostPackageName, 0);
            String hostAppVersion = pInfo.versionName;
            basePayload.put(PAYLOAD_KEY_APP_VERSION, (hostAppVersion != null) ? hostAppVersion : "unknown");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not get host app version for package: " + hostPackageName, e);
            basePayload.put(PAYLOAD_KEY_APP_VERSION, "unknown");
        }
        basePayload.put(PAYLOAD_KEY_SDK_VERSION, SDK_VERSION_VALUE);
        // Sent as a string next to the SDK version text, and likewise replaceable from input data.
        basePayload.put(PAYLOAD_KEY_SDK_VERSION_NUMBER, String.valueOf(131));

        // BCP 47 tag of the default locale, e.g. "en-US".
        String currentLanguage = Locale.getDefault().toLanguageTag();
        basePayload.put(PAYLOAD_KEY_LANGUAGE, currentLanguage);

        // Runs after the computed values, so input strings under these keys replace the host app
        // version and both SDK version fields.
        String[] versionKeys = {"app_version", "sdk_version", "sdk_version_number"};
        for (String key : versionKeys) {
            String value = getInputData().getString(key);
            if (value != null) {
                basePayload.put(key, value);
            }
        }

        // Widened to Object values so cacheStatistics can be a nested JSON object rather than an
        // escaped string.
        HashMap<String, Object> bodyDataMap = new HashMap<>();
        for (Map.Entry<String, String> entry : basePayload.entrySet()) {
            bodyDataMap.put(entry.getKey(), entry.getValue());
        }

        if (EVENT_TYPE_IMPRESSION.equals(eventType)) {
            try {
                com.bellaren.sdk.CacheManager cacheManager = com.bellaren.sdk.DonkeyAdSdk.getCacheManager();
                if (cacheManager != null) {
                    String cacheStats = cacheManager.generateImpressionStatistics();
                    // Parsing to Object yields maps and lists, so Gson writes the statistics as
                    // nested JSON; any failure just leaves the field out.
                    bodyDataMap.put("cacheStatistics", new com.google.gson.Gson().fromJson(cacheStats, Object.class));
                    Log.d(TAG, "Added cache statistics to impression report");
                } else {
                    Log.w(TAG, "CacheManager not available for impression statistics");
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to add impression statistics to payload", e);
            }
        }

        // HashMap gives no fixed field order in the JSON text.
        String jsonBody = new com.google.gson.Gson().toJson(bodyDataMap);
        Log.d(TAG, "Reporting event with body: " + jsonBody);

        OkHttpClient client = NetworkClient.getInstance();
        RequestBody requestBody = RequestBody.create(jsonBody, JSON);
        Request.Builder requestBuilder = new Request.Builder();
        // URL comes from getServerUrl for the event-URL preference, with BASE_URL as its default
        // argument.
        requestBuilder.url(com.bellaren.sdk.DonkeyAdSdk.getServerUrl(getApplicationContext(), com.bellaren.sdk.DonkeyAdSdk.PREF_EVENT_URL, BASE_URL));
        requestBuilder.method("POST", requestBody);
        // header() validates the name and value before setting the header
        requestBuilder.header("Content-Type", "application/json");
        Request request = requestBuilder.build();

        // Synchronous execute fits because doWork already runs on a background thread and must
        // return its result directly; try-with-resources closes the response on every path.
        try (Response response = client.newCall(request).execute()) {
            // string() consumes the body once; the text is reused for logging, the status check
            // and the removal instructions.
            String responseBody = "";
            if (response.body() != null) {
                responseBody = response.body().string();
            }

            if (response.isSuccessful()) {
                // An empty or non-object 2xx body throws JSONException and is retried below; a
                // valid object without status "ok" is retried too.
                if ("ok".equals(new org.json.JSONObject(responseBody).optString("status"))) {
                    // Acknowledgement happens only after the server answers "ok", so an install
                    // report without that answer is retried instead.
                    if (isInstall) {
                        String installDeliveryKey = getInputData().getString("install_delivery_key");
                        // A missing value defaults to -1 here, whereas the payload reported 0 for
                        // it.
                        long firstInstallTime = getInputData().getLong("first_install_time_ms", -1L);
                        com.bellaren.sdk.util.InstallDelivery.acknowledge(
                                getApplicationContext(),
                                installDeliveryKey,
                                firstInstallTime
                        );
                    }

                    Log.i(TAG, "Event reported successfully for " + assetId + ". Response code: " + response.code() + ", Body: " + responseBody);
                    
                    // Process server response for cached ad removal instructions
                    processCachedAdsToRemove(responseBody);

                    return Result.success();
                } else {
                    // Retry reruns this request with the same event_id and a higher
                    // delivery_attempt.
                    return Result.retry();
                }
            } else {
                Log.e(TAG, "Failed to report event for " + assetId + ": " + response.code() + " - " + response.message() + ". Body: " + responseBody);
                // Example: 503, 408 and 429 retry, while 400, 401 and 404 fail at once.
                if (response.code() >= 500 || response.code() == 408 || response.code() == 429) {
                    return Result.retry();
                }
                return Result.failure();
            }
        } catch (org.json.JSONException e) {
            // Reached only from the status check, because the removal parser catches its own
            // errors.
            Log.w(TAG, "Invalid acknowledgement; retrying", e);
            return Result.retry();
        } catch (IOException e) {
            // Covers network failures and body reads, both treated as transient.
            Log.e(TAG, "IOException reporting event for " + assetId + ". Retrying.", e);
            return Result.retry();
        } catch (Exception e) {
            // Any other error counts as permanent, so the job does not repeat endlessly.
            Log.e(TAG, "Unexpected error reporting event for " + assetId + ". Failing.", e);
            return Result.failure();
        }
    }
}
