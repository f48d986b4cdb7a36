package com.bellaren.sdk.util;

import android.content.Context;
import android.util.Log;

import com.bellaren.sdk.networking.NetworkClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Utility class for firing view-through tracking URLs.
 */
public class ViewThroughTracker {
    private static final String TAG = "ViewThroughTracker";

    // Single thread executor for all view-through tracking requests
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * Fire a view-through tracking request.
     *
     * @param viewThroughUrl The URL to fire
     * @param assetId The creative asset ID
     */
    public static void fireViewThroughRequest(String viewThroughUrl, String assetId) {
        // Runs on the caller's thread, unlike fireViewThroughUrl, and sends the URL without
        // trimming, blank checks or macro population.
        performViewThroughRequest(viewThroughUrl, assetId);
    }

    /**
     * Fire a view-through tracking URL directly with a raw URL.
     *
     * @param url The view-through URL to fire (can be empty or null to skip)
     * @param assetId The creative asset ID for logging purposes
     * @param context Android context for populating tracking macros
     */
    public static void fireViewThroughUrl(String url, String assetId, Context context) {
        // A null, empty or whitespace-only URL is only logged, and nothing is sent.
        if (url == null || url.trim().isEmpty()) {
            Log.d(TAG, "No view-through URL provided for asset: " + assetId);
            return;
        }
        
        // Populate any singular link macros in the URL
        String completeUrl = SingularLinkPopulator.populateLink(url.trim(), context);
        
        // Perform the request on background thread
        Log.i(TAG, "Firing view-through URL for asset " + assetId + ": " + completeUrl);
        // The single worker thread sends requests one at a time in submission order. After
        // shutdown(), this call throws RejectedExecutionException to the caller.
        executor.execute(() -> performViewThroughRequest(completeUrl, assetId));
    }

    private static void performViewThroughRequest(String viewThroughUrl, String assetId) {
        try {
            OkHttpClient client = NetworkClient.getInstance();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(viewThroughUrl);
            requestBuilder.method("GET", null);
            // header() validates the name and value before setting them
            requestBuilder.header("User-Agent", "AcmeMedia-Android-SDK");
            Request request = requestBuilder.build();
            // Try-with-resources closes the response on both the success and failure branches.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "View-through URL fired successfully for asset " + assetId +
                            ". Response code: " + response.code());
                } else {
                    Log.w(TAG, "View-through URL request failed for asset " + assetId +
                            ": " + response.code() + " - " + response.message());
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception firing view-through URL for asset " + assetId, e);
            }
        } catch (Exception e) {
            // This outer catch covers failures while building the request, so no exception escapes
            // to the executor thread.
            Log.e(TAG, "Error preparing view-through URL request for asset " + assetId, e);
        }
    }

    /**
     * Shutdown the executor.
     */
    public static void shutdown() {
        // Tasks already queued still run. The executor is never recreated, so this is one-way.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            Log.d(TAG, "ViewThroughTracker executor shutdown");
        }
    }
}
