/*
 * Downloads one asset as a WorkManager job: the asset's id, URL and optional type come from the
 * worker's input data, an HTTP GET is streamed into a temp file from the SDK's CacheManager, and
 * CacheManager then finalizes that file. The returned Result steers WorkManager: 5xx responses and
 * IOExceptions give retry and leave the asset unmarked, while other HTTP errors, finalize failures
 * and unexpected exceptions mark it failed in CacheManager. Every failing exit after the temp file
 * exists tries to delete it. After a successful finalize, CacheManager is asked to check whether
 * all downloads are complete.
 */
package com.bellaren.sdk.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bellaren.sdk.CacheManager;
import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.networking.NetworkClient;
import com.bellaren.sdk.playable.PlayableContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadAssetWorker extends Worker {

    private static final String TAG = "DownloadAssetWorker";

    // Keys for input data
    public static final String KEY_ASSET_ID = "asset_id";
    /**
     * Together with KEY_ASSET_ID, this key is required: doWork fails at once if either is absent.
     */
    public static final String KEY_ASSET_URL = "asset_url";
    /**
     * Optional: only the value "playable", in any case, changes behaviour by enabling the size
     * cap.
     */
    public static final String KEY_ASSET_TYPE = "asset_type";

    // Tag for WorkManager
    public static final String DOWNLOAD_WORK_TAG = "downloadAssetWork";

    public DownloadAssetWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Retrieve input data
        String assetId = getInputData().getString(KEY_ASSET_ID);
        String assetUrl = getInputData().getString(KEY_ASSET_URL);
        String assetType = getInputData().getString(KEY_ASSET_TYPE);

        // Fails before any temp file exists, so there is nothing to clean up and nothing is marked
        // failed.
        if (assetId == null || assetUrl == null) {
            Log.e(TAG, "Missing asset ID or URL for download.");
            return Result.failure();
        }

        Log.i(TAG, "Starting download for asset ID: " + assetId + " from " + assetUrl);

        CacheManager cacheManager = DonkeyAdSdk.getCacheManager();
        // The temp file is owned by CacheManager. From here on, each failing exit deletes it and
        // success hands it to finalizeDownloadedAsset.
        File tmpFile = cacheManager.createTempFileForAsset(assetId); // Get the temporary file

        if (tmpFile == null) {
            Log.e(TAG, "Could not create temp file for asset: " + assetId);
            return Result.failure();
        }

        OkHttpClient client = NetworkClient.getInstance();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(assetUrl);
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();

        // Try-with-resources closes the response, and so its body stream, on every exit, including
        // the early returns below.
        try (Response response = client.newCall(request).execute()) {

            if (!response.isSuccessful()) {
                Log.e(TAG, "Download failed for " + assetId + ": " + response.code());
                if (!tmpFile.delete()) { // Clean up the temporary file
                    Log.w(TAG, "Failed to delete temporary file on failure: " + tmpFile.getAbsolutePath());
                }
                // For example, a 503 returns retry without marking, so WorkManager can rerun the
                // job, while a 404 is recorded as failed and not retried.
                if (response.code() >= 500) {
                    return Result.retry(); // Retry on server errors
                } else {
                    cacheManager.markDownloadAsFailed(assetId); // Mark as failed for other error codes
                    return Result.failure();
                }
            }

            ResponseBody responseBody = response.body();
            // This path returns failure without calling markDownloadAsFailed, unlike the other
            // non-retry failures.
            if (responseBody == null) {
                Log.e(TAG, "Download failed for " + assetId + ": Empty response body");
                if (!tmpFile.delete()) { // Clean up the temporary file
                    Log.w(TAG, "Failed to delete temporary file on failure: " + tmpFile.getAbsolutePath());
                }
                return Result.failure();
            }

            // Stream the download directly to the temporary file
            try (InputStream inputStream = responseBody.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(tmpFile)) {

                byte[] buffer = new byte[8192]; // 8KB buffer
                int bytesRead;
                // The running total feeds both the playable cap check and the progress logs.
                int totalBytesRead = 0; // To track total downloaded
                long lastLogTime = System.currentTimeMillis();

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Enforce playable size limit
                    if ("playable".equalsIgnoreCase(assetType)) {
                        // The check runs before the write, so a chunk that would push the total
                        // past PlayableContent.MAX_BYTES is never written. The exception falls
                        // through to the generic catch, which deletes the file and marks the asset
                        // failed.
                        if (totalBytesRead + bytesRead > PlayableContent.MAX_BYTES) { // 5 MB limit
                            throw new IllegalArgumentException("Playable exceeds 5 MB");
                        }
                    }

                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // Log progress periodically
                    if (System.currentTimeMillis() - lastLogTime > 2000) {
                        // Progress is logged only after more than 2000 ms since the last log, so a
                        // fast download may log nothing here.
                        Log.d(TAG, "Asset " + assetId + ": Downloaded " + totalBytesRead + " bytes so far...");
                        lastLogTime = System.currentTimeMillis();
                    }
                }
                Log.d(TAG, "Asset " + assetId + ": Finished reading stream. Total bytes: " + totalBytesRead);
                // Flushing inside the inner try means the bytes are written out before the stream
                // closes and finalize reads the file.
                outputStream.flush();
            }

            // Finalize the downloaded asset using CacheManager
            if (cacheManager.finalizeDownloadedAsset(assetId, tmpFile)) {
                Log.i(TAG, "Successfully downloaded and cached asset: " + assetId);
                // Notify CacheManager that downloads might be complete, for tracking all downloads
                cacheManager.checkAndNotifyDownloadsComplete();
                // checkAndNotifyDownloadsComplete runs only on this success path, after the asset
                // is finalized.
                return Result.success();
            } else {
                Log.e(TAG, "Failed to finalize asset file: " + assetId);
                if (!tmpFile.delete()) {
                    Log.w(TAG, "Failed to delete temporary file on failure: " + tmpFile.getAbsolutePath());
                }
                cacheManager.markDownloadAsFailed(assetId); // Mark as failed if finalization fails
                return Result.failure();
            }

        } catch (IOException e) {
            // IOException is caught before the generic Exception, so network errors such as
            // timeouts take this retry path and leave the asset unmarked.
            Log.e(TAG, "IOException during download for " + assetId, e);
            if (!tmpFile.delete()) { // Clean up the temporary file
                Log.w(TAG, "Failed to delete temporary file on failure: " + tmpFile.getAbsolutePath());
            }

            // Not marked as failed here, so the download can be retried.
            return Result.retry(); // Retry on common network errors like socket timeout, etc.
        } catch (Exception e) {
            // This also catches the IllegalArgumentException from the playable size cap, so an
            // oversized playable ends as a permanent failure rather than a retry.
            Log.e(TAG, "Unexpected error during download for " + assetId, e);
            if (!tmpFile.delete()) { // Clean up the temporary file
                Log.w(TAG, "Failed to delete temporary file on failure: " + tmpFile.getAbsolutePath());
            }
            cacheManager.markDownloadAsFailed(assetId); // Mark as failed for unexpected errors
            return Result.failure();
        }
    }
}
