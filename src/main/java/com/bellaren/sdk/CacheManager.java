/*
 * Keeps ad files in a cache folder and tracks them in a JSON metadata file of AdAsset records
 * keyed by id. It also decides which ads to download, which to show and which to delete. The
 * constructor first loads the metadata, then rebuilds the id-to-path map from the files on disk,
 * then prunes by age, count and size. updateAssetList merges a server fetch into the metadata and
 * returns the ads to fetch now. Downloads are written to temp files, and finalizeDownloadedAsset
 * moves each one to its final file. Selection picks among ads with weights that favour lower show
 * counts. Changes to the set of loaded ids are reported through DonkeyAdSdk.notifyAdsLoaded.
 */
package com.bellaren.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import com.bellaren.sdk.model.AdAsset;
import com.bellaren.sdk.playable.PlayableContent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Most methods that read or change more than one of the maps below are synchronized on the
 * instance. So a background download finalizing a file waits for any selection or cleanup in
 * progress, and the reverse.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";

    /**
     * Created under the passed context's cache directory. Every asset file, temp file and the
     * metadata file sit directly in it, with no subfolders.
     */
    private static final String CACHE_DIR_NAME = "bellaren_cache";
    /**
     * Skipped by name in scanDownloadedFiles. Otherwise its ".json" extension would make it look
     * like an asset file with no metadata, and it would be deleted.
     */
    private static final String METADATA_FILE_NAME = "ad_metadata.json";
    /**
     * Marks in-progress downloads. The scan skips these files, so it never deletes them as
     * orphans. markDownloadAsFailed finds them by this suffix together with the id prefix.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    private final Context context;
    private final File cacheDir;
    private final File metadataFile;
    private final Gson gson = new Gson();

    /**
     * The main record of every known ad, whether or not it has a file. It holds entries that are
     * only metadata, such as lazy named ads and unnamed ads left out of the download queue.
     */
    private final ConcurrentHashMap<String, AdAsset> assetMetadata = new ConcurrentHashMap<>();
    /**
     * Id to absolute path of a finalized, non-empty file. Only scanDownloadedFiles and
     * finalizeDownloadedAsset add to it. Presence of a key is what "downloaded" means in every
     * check below.
     */
    private final ConcurrentHashMap<String, String> downloadedAssets = new ConcurrentHashMap<>();
    /**
     * Ids queued for download by updateAssetList and not yet finalized or failed.
     * checkAndNotifyDownloadsComplete only acts once this is empty.
     */
    private final ConcurrentHashMap<String, Boolean> pendingDownloads = new ConcurrentHashMap<>();

    /**
     * Ids of downloaded, unnamed ads that have metadata, kept sorted. updateAvailableAdOrder
     * rebuilds it.
     */
    private final List<String> availableAdOrder = Collections.synchronizedList(new ArrayList<>());
    /**
     * Never advanced here. updateAvailableAdOrder and the clear methods only reset it, which keeps
     * it within 0 to size minus 1.
     */
    private AtomicInteger currentAdIndex = new AtomicInteger(0);

    private static final int MAX_ASSET_COUNT = 20;

    /**
     * Equals 157,286,400 bytes. It is compared with the summed length of tracked files only, so
     * temp files and the metadata file do not count.
     */
    private static final long MAX_CACHE_SIZE_BYTES = 150L * 1024 * 1024;

    /**
     * Cleanup trims unnamed files beyond this many, removing the oldest download first.
     */
    private static final int MAX_UNNAMED_ASSET_COUNT = 10;

    /**
     * Equals 172,800,000 ms. An unnamed file whose last download is older than this is removed at
     * startup cleanup.
     */
    private static final long UNNAMED_ASSET_EXPIRY_MS = 48L * 60 * 60 * 1000;

    /**
     * Equals 604,800,000 ms. This is the age limit for named ads, counted from their last download
     * timestamp.
     */
    private static final long NAMED_ASSET_EXPIRY_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Equals 300,000 ms. Files downloaded within the last five minutes are never picked by the
     * size rule.
     */
    private static final long MINIMUM_AGE_FOR_SIZE_CLEANUP_MS = 5L * 60 * 1000;

    /**
     * The id set from the last notifyAdsLoaded call. It is compared as a set, so a reordered list
     * with the same ids does not notify again.
     */
    private final Set<String> lastNotifiedAssetIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Must run on a thread that may do disk I/O, since it reads and writes the metadata file and
     * lists and deletes files.
     */
    public CacheManager(Context context) {
        this.context = context.getApplicationContext();
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e(TAG, "Failed to create cache directory: " + cacheDir.getAbsolutePath());
            }
        }
        this.metadataFile = new File(cacheDir, METADATA_FILE_NAME);

        // Order matters. The scan deletes any file without a metadata entry, so metadata must be
        // loaded first. If the metadata file failed to parse, it is deleted here, and the scan
        // then deletes every asset file as an orphan.
        loadMetadata();
        scanDownloadedFiles();
        // pendingDownloads is empty on a new instance, so this only keeps the completion check
        // from waiting on ids that have no running download.
        syncPendingDownloads();

        // getLoadedAssets returns the objects held in assetMetadata, so this flag sticks.
        // finalizeDownloadedAsset then keeps the earlier download timestamp for these assets.
        if (!downloadedAssets.isEmpty()) {
            List<AdAsset> cachedAssets = getLoadedAssets(false);
            if (!cachedAssets.isEmpty()) {
                Log.i(TAG, "Found " + cachedAssets.size() + " cached assets at startup");
                for (AdAsset asset : cachedAssets) {
                    asset.setCachedAtStartup(true);
                }
            }
        }
        // Runs last, so it ages files by timestamps loaded from disk and sees only files that
        // survived the scan.
        cleanupCache();
    }

    /**
     * Only the constructor calls this, so putAll fills an empty map. A file that is missing,
     * empty, unreadable or parses as null leaves no entries, and a bad file is deleted as well.
     */
    private void loadMetadata() {
        if (!metadataFile.exists() || metadataFile.length() == 0) {
            Log.i(TAG, "Metadata file does not exist or is empty: " + metadataFile.getAbsolutePath());
            assetMetadata.clear();
            return;
        }
        try (Reader reader = new FileReader(metadataFile)) {
            Type type = new TypeToken<ConcurrentHashMap<String, AdAsset>>() {}.getType();
            ConcurrentHashMap<String, AdAsset> loadedMap = gson.fromJson(reader, type);
            if (loadedMap != null) {
                assetMetadata.putAll(loadedMap);
                Log.i(TAG, "Loaded " + assetMetadata.size() + " metadata entries from " + metadataFile.getName());
            } else {
                Log.w(TAG, "Metadata file parsed as null. Clearing current metadata.");
                assetMetadata.clear();
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Error loading/parsing metadata file, deleting: " + metadataFile.getName(), e);
            assetMetadata.clear();
            metadataFile.delete();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error loading metadata file, deleting: " + metadataFile.getName(), e);
            assetMetadata.clear();
            metadataFile.delete();
        }
    }

    /**
     * Writes a snapshot copy, so Gson iterates a private map rather than the live one that
     * download threads may change.
     */
    private void saveMetadata() {
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e(TAG, "Cannot save metadata, cache directory doesn't exist and couldn't be created.");
                return;
            }
        }
        ConcurrentHashMap<String, AdAsset> mapToSave = new ConcurrentHashMap<>(assetMetadata);

        // An empty map deletes the file instead of writing "{}". loadMetadata treats a missing
        // file as empty, so the next start reads it the same way.
        if (mapToSave.isEmpty()) {
            Log.d(TAG, "Metadata map is empty, deleting metadata file.");
            if (metadataFile.exists() && !metadataFile.delete()) {
                Log.e(TAG, "Failed to delete empty metadata file: " + metadataFile.getAbsolutePath());
            }
            return;
        }

        // Overwrites the file in place. A write that fails midway leaves a partial file, and
        // loadMetadata deletes it with all its entries on the next start.
        try (Writer writer = new FileWriter(metadataFile)) {
            gson.toJson(mapToSave, writer);
            Log.d(TAG, "Saved " + mapToSave.size() + " metadata entries to " + metadataFile.getName());
        } catch (IOException e) {
            Log.e(TAG, "Error saving metadata file", e);
        }
    }

    /**
     * Stores the asset under its id and rewrites the whole metadata file, not only this entry. A
     * null id, or an asset no longer in the metadata, leaves both untouched.
     */
    public synchronized void saveAssetMetadata(AdAsset asset) {
        String id = asset.getId();
        if (id == null) {
            Log.w(TAG, "Cannot save metadata for asset with null ID");
            return;
        }
        // An asset removed meanwhile (e.g. by the show-count cleanup) is not brought back.
        if (!assetMetadata.containsKey(id)) {
            Log.d(TAG, "Not saving metadata for removed asset: " + id);
            return;
        }

        // The given object replaces the stored one, so later changes to this same object are what
        // the next save writes.
        assetMetadata.put(id, asset);

        // Unlike saveMetadata, this writes the live map and never deletes the file. The map is
        // never empty here, because it contains this id.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e(TAG, "Cannot save metadata, cache directory doesn't exist and couldn't be created.");
                return;
            }
        }

        try (Writer writer = new FileWriter(metadataFile)) {
            gson.toJson(assetMetadata, writer);
            Log.d(TAG, "Saved metadata for asset: " + id + " (showCount: " + asset.getShowCount() + ")");
        } catch (IOException e) {
            Log.e(TAG, "Error saving metadata for asset: " + id, e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error saving metadata for asset: " + id, e);
        }
    }

    /**
     * Used when renameTo fails. It creates the destination folder if needed and throws IOException
     * for a missing source, which finalizeDownloadedAsset catches.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!sourceFile.exists()) {
            throw new IOException("Source file does not exist: " + sourceFile);
        }

        File destDir = destFile.getParentFile();
        if (destDir != null && !destDir.exists()) {
            if (!destDir.mkdirs()) {
                throw new IOException("Failed to create destination directory: " + destDir);
            }
        }

        try (FileChannel sourceChannel = new FileInputStream(sourceFile).getChannel();
             FileChannel destChannel = new FileOutputStream(destFile).getChannel()) {
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }
    }

    /**
     * Rebuilds downloadedAssets from what is on disk, matching each file name against metadata
     * ids, and deletes files that cannot be used.
     */
    private synchronized void scanDownloadedFiles() {
        Log.d(TAG, "Scanning cache directory...");
        if (!cacheDir.exists()) {
            Log.w(TAG, "Cache directory does not exist during scan.");
            downloadedAssets.clear();
            updateAvailableAdOrder();
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) {
            Log.e(TAG, "Failed to list files in cache directory.");
            downloadedAssets.clear();
            updateAvailableAdOrder();
            return;
        }

        Map<String, String> foundAssets = new HashMap<>();
        Set<String> invalidFiles = new HashSet<>();

        for (File file : files) {
            String filename = file.getName();
            // The metadata file and in-progress temp files are neither tracked nor deleted.
            if (filename.equals(METADATA_FILE_NAME) || filename.endsWith(TEMP_SUFFIX)) {
                continue;
            }
            if (!file.isFile()) continue;

            // The id is the name before the last dot: "ad42.mp4" gives "ad42" and "a.b.webm" gives
            // "a.b". Names with no dot, or a dot only at the start, are skipped and left on disk.
            int lastDot = filename.lastIndexOf('.');
            if (lastDot <= 0) {
                Log.d(TAG, "Skipping file with no extension during scan: " + filename);
                continue;
            }
            if (filename.charAt(0) == '.') continue;

            String assetId = filename.substring(0, lastDot);

            // A file is kept only if its id has metadata and its length is above zero. Zero-length
            // files and orphans are collected for deletion.
            if (assetMetadata.containsKey(assetId)) {
                if (file.length() > 0) {
                    foundAssets.put(assetId, file.getAbsolutePath());
                } else {
                    Log.w(TAG, "Found empty cache file for " + assetId + ". Deleting.");
                    invalidFiles.add(file.getAbsolutePath());
                }
            } else {
                Log.w(TAG, "Found orphaned cache file (no metadata): " + filename + ". Deleting.");
                invalidFiles.add(file.getAbsolutePath());
            }
        }

        // Deletion waits until the listing loop has finished. A failed delete is only logged, and
        // the file is dropped from tracking either way.
        for (String invalidPath : invalidFiles) {
            if (!new File(invalidPath).delete()) {
                Log.e(TAG, "Failed to delete file during scan cleanup: " + invalidPath);
            }
        }


        // Replaced as a whole, so ids whose files vanished since the last run drop out of the map.
        downloadedAssets.clear();
        downloadedAssets.putAll(foundAssets);
        Log.i(TAG, "Scan complete. Synced " + downloadedAssets.size() + " valid assets based on existing metadata.");
        updateAvailableAdOrder();
    }

    private synchronized void syncPendingDownloads() {
        if (!pendingDownloads.isEmpty()) {
            Log.w(TAG, "Clearing " + pendingDownloads.size() + " pendingDownloads map entries on initialization.");
            pendingDownloads.clear();
        }
    }

    /**
     * Forgets the file but keeps the metadata, so the asset can be downloaded again. Returns false
     * only when a delete fails; a missing path or missing file counts as success. It does not
     * refresh availableAdOrder.
     */
    private synchronized boolean removeAssetFile(String assetId) {
        Log.d(TAG, "Removing asset file and download state for ID: " + assetId);
        String path = downloadedAssets.remove(assetId);
        boolean fileDeleted = true;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "Failed to delete cache file: " + path);
                    fileDeleted = false;
                } else {
                    Log.d(TAG, "Deleted cache file: " + path);
                }
            } else {
                Log.w(TAG, "File path found for removal, but file didn't exist: " + path);
            }
        } else {
            Log.d(TAG, "No file path found in downloadedAssets for ID " + assetId + " during file removal.");
        }
        return fileDeleted;
    }

    /**
     * The result reflects only the file deletion, since metadata and pending state are always
     * dropped. It does not save metadata; updateAssetList and removeAssetsFromServerInstruction
     * save afterwards.
     */
    private synchronized boolean removeAsset(String assetId) {
        Log.i(TAG, "Removing asset completely (metadata, file, pending state): " + assetId);
        assetMetadata.remove(assetId);
        pendingDownloads.remove(assetId);
        boolean fileRemoved = removeAssetFile(assetId);
        updateAvailableAdOrder();
        return fileRemoved;
    }

    /**
     * Rebuilds the rotation list. It first drops ids that no longer have a file, then appends
     * downloaded ids whose metadata has a blank or null name, then sorts. Named ads never enter
     * it.
     */
    private synchronized void updateAvailableAdOrder() {
        Set<String> currentIds = downloadedAssets.keySet();

        // Retaining against the live key set removes ids that lost their file since the last
        // rebuild.
        availableAdOrder.retainAll(currentIds);

        for(String id : currentIds) {
            AdAsset asset = assetMetadata.get(id);
            if (asset != null) {
                String name = asset.getName();
                if (name == null || name.trim().isEmpty()) {
                    if (!availableAdOrder.contains(id)) {
                        availableAdOrder.add(id);
                        Log.d(TAG, "Added unnamed ad to rotation: " + id);
                    }
                } else {
                    Log.d(TAG, "Skipped named ad from rotation: " + id + " (name: " + name + ")");
                }
            }
        }

        // Plain String order, so "ad10" sorts before "ad9".
        Collections.sort(availableAdOrder);

        int currentOrderSize = availableAdOrder.size();
        if (currentOrderSize == 0) {
            currentAdIndex.set(0);
        } else {
            int index = currentAdIndex.get();
            // Example: index 3 with a new size of 2 resets to 0. An index still in range is kept
            // even if the list changed under it.
            if (index >= currentOrderSize) {
                Log.d(TAG, "Resetting ad index (" + index + ") as it's out of bounds for new size (" + currentOrderSize + ")");
                currentAdIndex.set(0);
            }
        }

        Log.d(TAG, "Available ad order updated (Sorted). Size: " + availableAdOrder.size() + ", IDs: " + availableAdOrder);
    }

    /**
     * The final name is id plus extension. For example, id "x7" with a URL path ending in
     * "clip.MP4" becomes "x7.mp4". With no usable extension, the name is the bare id.
     */
    private File getFinalFileForAsset(String assetId, String assetUrl) {
        String extension = getExtensionFromUrl(assetUrl);
        String filename = assetId + extension;
        return new File(cacheDir, filename);
    }

    /**
     * Takes the extension from the last path segment only, so the query string and fragment are
     * ignored. For example, "/media/pack.tar.gz" gives ".gz".
     */
    private String getExtensionFromUrl(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return "";
        }
        try {
            Uri uri = Uri.parse(urlString);
            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                return "";
            }
            File file = new File(path);
            String filename = file.getName();
            int lastDot = filename.lastIndexOf('.');
            // A dot at index 0 means a hidden-style name such as ".env", and a dot at the end
            // leaves nothing after it. Both give no extension.
            if (lastDot > 0 && lastDot < filename.length() - 1) {
                String ext = filename.substring(lastDot + 1);
                // Only 1 to 5 letters or digits are accepted, so "webmanifest" or "mp4~" give "".
                // The result is lowercased using the root locale, which keeps the case change free
                // of locale-specific rules.
                if (!ext.isEmpty() && ext.length() <= 5 && ext.matches("[a-zA-Z0-9]+")) {
                    return "." + ext.toLowerCase(java.util.Locale.ROOT);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error parsing extension from URL: " + urlString, e);
        }
        Log.d(TAG, "Could not determine extension from URL: " + urlString + ". Using no extension.");
        return "";
    }

    /**
     * Works on a copy, so the caller's list is never changed. Ads that AdAssetPredicate matches
     * are removed first, and an empty result returns null.
     */
    private AdAsset selectWeightedRandomAd(List<AdAsset> availableAds) {
        List<AdAsset> eligibleAds = new ArrayList<>(availableAds);

        eligibleAds.removeIf(new AdAssetPredicate());

        if (eligibleAds.isEmpty()) {
            return null;
        }

        StringBuilder debugInfo = new StringBuilder("Candidates for weighted selection: ");
        for (AdAsset ad : eligibleAds) {
            debugInfo.append(ad.getId()).append("(").append(ad.getShowCount()).append(") ");
        }
        Log.d(TAG, debugInfo.toString());

        List<Double> weights = new ArrayList<>();
        double totalWeight = 0.0;

        // Ads shown less often get a proportionally higher weight
        for (AdAsset ad : eligibleAds) {
            // Weight is 1/(showCount+1). For show counts 0, 1 and 3 the weights are 1, 0.5 and
            // 0.25, a total of 1.75, so the chances are about 57.1%, 28.6% and 14.3%.
            double weight = 1.0 / (ad.getShowCount() + 1);
            weights.add(weight);
            totalWeight += weight;
        }

        // Draws a point in the range from 0 up to but not including totalWeight, then walks the
        // running sum until the sum reaches it. With the weights above, a draw of 1.2 passes 1 and
        // stops at 1.5, which is the second ad.
        double random = new Random().nextDouble() * totalWeight;
        double currentWeight = 0.0;

        for (int i = 0; i < eligibleAds.size(); i++) {
            currentWeight += weights.get(i);
            if (random <= currentWeight) {
                AdAsset selectedAd = eligibleAds.get(i);
                Log.d(TAG, "Selected ad ID: " + selectedAd.getId() +
                        " with show count: " + selectedAd.getShowCount() +
                        " (selection probability: " + String.format("%.1f", (weights.get(i) / totalWeight * 100)) + "%)");
                return selectedAd;
            }
        }

        // Reached only if floating-point rounding leaves the draw above the last running sum. In
        // that case the last eligible ad is taken.
        AdAsset fallback = eligibleAds.get(eligibleAds.size() - 1);
        Log.w(TAG, "Weighted selection fallback to last ad: " + fallback.getId());
        return fallback;
    }

    /**
     * On success, localPath is the absolute path of the finalized file. On failure it is null,
     * except that the two notify helpers taking a path pass theirs along.
     */
    public interface OnDemandDownloadCallback {
        void onDownloadComplete(boolean success, String localPath);
    }

    // Entry points of AdAssetPredicate, CacheCallbackRunnable and CacheCallbackStringRunnable.
    static boolean isInactiveNow(AdAsset asset) {
        return !asset.isActiveNow();
    }

    static void notifySuccess(OnDemandDownloadCallback callback, String localPath) {
        callback.onDownloadComplete(true, localPath);
    }

    static void notifyFailure(OnDemandDownloadCallback callback, String localPath) {
        callback.onDownloadComplete(false, localPath);
    }

    /**
     * Makes the same failure call with a null path as the five methods that follow; they differ
     * only in name.
     */
    static void notifyCachedResult(OnDemandDownloadCallback callback) {
        callback.onDownloadComplete(false, null);
    }

    static void notifyMissingAsset(OnDemandDownloadCallback callback) {
        callback.onDownloadComplete(false, null);
    }

    static void notifyEmptyUrl(OnDemandDownloadCallback callback) {
        callback.onDownloadComplete(false, null);
    }

    static void notifyDownloadError(OnDemandDownloadCallback callback) {
        callback.onDownloadComplete(false, null);
    }

    static void notifyDirectoryError(OnDemandDownloadCallback callback) {
        callback.onDownloadComplete(false, null);
    }

    static void notifyNotReady(OnDemandDownloadCallback callback) {
        callback.onDownloadComplete(false, null);
    }

    /**
     * If the file is already present, the callback runs at once on the calling thread. Otherwise
     * the result is posted to the main looper from a new thread.
     */
    public void downloadNamedAdOnDemand(AdAsset asset, OnDemandDownloadCallback callback) {
        Log.i(TAG, "Starting on-demand download for named ad '" + asset.getName() + "' (id: " + asset.getId() + ")");

        String existingPath = downloadedAssets.get(asset.getId());
        // The file's existence is checked on disk, not just in the map, so a deleted file leads to
        // a fresh download.
        if (existingPath != null && new File(existingPath).exists()) {
            Log.i(TAG, "Named ad '" + asset.getName() + "' already downloaded at " + existingPath);
            asset.setDownloaded(true);
            saveAssetMetadata(asset);
            callback.onDownloadComplete(true, existingPath);
            return;
        }

        // The temp file is created on the calling thread, so a failure here is reported
        // synchronously, before any thread starts.
        File tempFile = createTempFileForAsset(asset.getId());
        if (tempFile == null) {
            Log.e(TAG, "Failed to create temp file for on-demand download");
            callback.onDownloadComplete(false, null);
            return;
        }

        new Thread(new CacheDownloadRunnable(this, asset, tempFile, callback, 1)).start();
    }

    static void runNamedAdDownload(CacheManager manager, AdAsset asset, File tempFile, OnDemandDownloadCallback callback) {
        manager.downloadNamedAd(asset, tempFile, callback);
    }

    /**
     * Runs on the download thread. It fetches the URL into the temp file, then finalizes it into
     * the cache, and posts the outcome to the main looper.
     */
    private void downloadNamedAd(AdAsset asset, File tempFile, OnDemandDownloadCallback callback) {
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                java.net.URL downloadUrl = new java.net.URL(asset.getUrl());
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                // 30 s limits for connecting and for each read. A timeout throws and ends in the
                // catch block below.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                int responseCode = connection.getResponseCode();
                // Any status other than 200, including 204 or 206, counts as a failure and
                // discards the temp file.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "On-demand download failed with response code: " + responseCode);
                    tempFile.delete();
                    new Handler(Looper.getMainLooper()).post(new CacheCallbackRunnable(callback, 3));
                    return;
                }

                is = connection.getInputStream();
                fos = new FileOutputStream(tempFile);
                byte[] bufferData = new byte[8192];
                // Playable content is read whole through PlayableContent.read and written in one
                // call. Other content is streamed in 8 KiB chunks.
                if (asset.isPlayable()) {
                    try (InputStream playableInput = is; FileOutputStream playableOutput = fos) {
                        playableOutput.write(PlayableContent.read(playableInput));
                    }
                } else {
                    int bytesRead;
                    while ((bytesRead = is.read(bufferData)) != -1) {
                        fos.write(bufferData, 0, bytesRead);
                    }
                }

                // The streams are closed before finalizing so all bytes are on disk before the
                // temp file is measured, renamed or copied.
                fos.close();
                is.close();
                connection.disconnect();

                // On success the new path is read back from downloadedAssets, which
                // finalizeDownloadedAsset has just filled.
                if (finalizeDownloadedAsset(asset.getId(), tempFile)) {
                    String newPath = downloadedAssets.get(asset.getId());
                    asset.setDownloaded(true);
                    saveAssetMetadata(asset);
                    Log.i(TAG, "On-demand download SUCCESS for named ad '" + asset.getName() + "'");
                    new Handler(Looper.getMainLooper()).post(new CacheCallbackStringRunnable(callback, newPath, 0));
                } else {
                    Log.e(TAG, "On-demand download finalization FAILED for named ad '" + asset.getName() + "'");
                    new Handler(Looper.getMainLooper()).post(new CacheCallbackStringRunnable(callback, null, 1));
                }

            } catch (Exception e) {
                Log.e(TAG, "On-demand download exception for named ad '" + asset.getName() + "'", e);
                tempFile.delete();
                new Handler(Looper.getMainLooper()).post(new CacheCallbackStringRunnable(callback, null, 1));
            } finally {
                // Runs on every exit, including the early return after a bad status code.
                closeDownload(is, fos, connection);
            }
    }

    /** Releases what a download opened, whether it finished, failed or was refused. */
    private static void closeDownload(InputStream is, FileOutputStream fos, HttpURLConnection connection) {
        try {
            if (fos != null) fos.close();
            if (is != null) is.close();
        } catch (IOException ignored) {
        }
        if (connection != null) connection.disconnect();
    }

    /**
     * Matches names exactly, with case and surrounding spaces significant. Any one downloaded
     * asset with that name is enough. Unlike getNamedAdMetadata, it does not check isActiveNow.
     */
    public synchronized boolean isNamedAdDownloaded(String adName) {
        if (adName == null || adName.trim().isEmpty()) {
            return false;
        }

        for (AdAsset asset : assetMetadata.values()) {
            String name = asset.getName();
            if (name != null && !name.trim().isEmpty() && adName.equals(name)) {
                if (downloadedAssets.containsKey(asset.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only if some active asset carries that name, whether or not it has been downloaded.
     */
    public synchronized boolean hasNamedAdMetadata(String adName) {
        return getNamedAdMetadata(adName) != null;
    }

    /**
     * Creates a file named like "donkey_x7_<random digits>.tmp" in the cache folder.
     * markDownloadAsFailed relies on this prefix and suffix to find leftovers for an id.
     */
    public File createTempFileForAsset(String assetId) {
        try {
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    Log.e(TAG, "Failed to create cache directory for temp file: " + cacheDir.getAbsolutePath());
                    return null;
                }
            }

            return File.createTempFile("donkey_" + assetId + "_", TEMP_SUFFIX, cacheDir);
        } catch (IOException e) {
            Log.e(TAG, "Error creating temp file for " + assetId, e);
            return null;
        }
    }

    /**
     * Follows the same steps and threading as downloadNamedAdOnDemand, with only the log text and
     * the runnable argument differing.
     */
    public void downloadAdOnDemand(AdAsset asset, OnDemandDownloadCallback callback) {
        Log.i(TAG, "\ud83d\udce5 ON-DEMAND DOWNLOAD: Starting download for ad " + asset.getId());

        String existingPath = downloadedAssets.get(asset.getId());
        if (existingPath != null && new File(existingPath).exists()) {
            Log.i(TAG, "\ud83d\udce5 ON-DEMAND DOWNLOAD: Ad " + asset.getId() + " already downloaded");
            asset.setDownloaded(true);
            saveAssetMetadata(asset);
            callback.onDownloadComplete(true, existingPath);
            return;
        }

        File tempFile = createTempFileForAsset(asset.getId());
        if (tempFile == null) {
            Log.e(TAG, "Failed to create temp file for on-demand download");
            callback.onDownloadComplete(false, null);
            return;
        }

        new Thread(new CacheDownloadRunnable(this, asset, tempFile, callback, 0)).start();
    }

    static void runDownload(CacheManager manager, AdAsset asset, File tempFile, OnDemandDownloadCallback callback) {
        manager.downloadAd(asset, tempFile, callback);
    }

    /**
     * Does the same work as downloadNamedAd, with different log text: status check, playable or
     * streamed copy, close, finalize, then a result posted to the main looper.
     */
    private void downloadAd(AdAsset asset, File tempFile, OnDemandDownloadCallback callback) {
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                java.net.URL downloadUrl = new java.net.URL(asset.getUrl());
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "\ud83d\udce5 ON-DEMAND DOWNLOAD: Failed with response code: " + responseCode);
                    tempFile.delete();
                    new Handler(Looper.getMainLooper()).post(new CacheCallbackRunnable(callback, 3));
                    return;
                }

                is = connection.getInputStream();
                fos = new FileOutputStream(tempFile);
                byte[] bufferData = new byte[8192];
                if (asset.isPlayable()) {
                    try (InputStream playableInput = is; FileOutputStream playableOutput = fos) {
                        playableOutput.write(PlayableContent.read(playableInput));
                    }
                } else {
                    int bytesRead;
                    while ((bytesRead = is.read(bufferData)) != -1) {
                        fos.write(bufferData, 0, bytesRead);
                    }
                }

                // Closed before finalizing for the same reason as in the named variant: the rename
                // or copy must see the complete file.
                fos.close();
                is.close();
                connection.disconnect();

                if (finalizeDownloadedAsset(asset.getId(), tempFile)) {
                    String newPath = downloadedAssets.get(asset.getId());
                    asset.setDownloaded(true);
                    saveAssetMetadata(asset);
                    Log.i(TAG, "\ud83d\udce5 ON-DEMAND DOWNLOAD: SUCCESS for ad " + asset.getId());
                    new Handler(Looper.getMainLooper()).post(new CacheCallbackStringRunnable(callback, newPath, 0));
                } else {
                    Log.e(TAG, "\ud83d\udce5 ON-DEMAND DOWNLOAD: Finalization failed for ad " + asset.getId());
                    new Handler(Looper.getMainLooper()).post(new CacheCallbackStringRunnable(callback, null, 1));
                }

            } catch (Exception e) {
                Log.e(TAG, "\ud83d\udce5 ON-DEMAND DOWNLOAD: Exception for ad " + asset.getId(), e);
                tempFile.delete();
                new Handler(Looper.getMainLooper()).post(new CacheCallbackStringRunnable(callback, null, 1));
            } finally {
                closeDownload(is, fos, connection);
            }
    }

    /**
     * Moves a completed temp file into place under the asset's final name and records it. Each
     * failure path drops the pending mark, so a failed download never blocks the completion check.
     */
    public synchronized boolean finalizeDownloadedAsset(String assetId, File tempFile) {
        AdAsset asset = assetMetadata.get(assetId);
        // Metadata can disappear while a download runs, for example through server removal. The
        // temp file is then discarded. This path does not run the completion check, unlike the
        // other failure paths.
        if (asset == null) {
            Log.w(TAG, "No metadata found for finalizing asset: " + assetId + ". Maybe it was removed by a later fetch? Discarding temp file.");
            tempFile.delete();
            pendingDownloads.remove(assetId);
            return false;
        }

        // A missing or zero-length temp file is never moved, so a successful result always points
        // to a non-empty file.
        if (!tempFile.exists() || tempFile.length() == 0) {
            Log.e(TAG, "Temp file for asset " + assetId + " is missing or empty during finalization.");
            pendingDownloads.remove(assetId);
            checkAndNotifyDownloadsComplete();
            return false;
        }

        File finalFile = getFinalFileForAsset(assetId, asset.getUrl());

        // Any existing final file is removed first, so the rename or copy produces a fresh file.
        // If it cannot be deleted, finalizing stops.
        if (finalFile.exists()) {
            Log.w(TAG, "Final destination file already exists: " + finalFile.getName() + ". Deleting existing before finalizing.");
            if (!finalFile.delete()) {
                Log.e(TAG, "Failed to delete existing file before finalizing: " + finalFile.getName());
                tempFile.delete();
                pendingDownloads.remove(assetId);
                checkAndNotifyDownloadsComplete();
                return false;
            }
        }

        // Playable files are checked before they become visible. On rejection the asset is marked
        // through rejectPlayable, and markDownloadAsFailed also clears other temp files for this
        // id and runs the completion check.
        if (asset.isPlayable()) {
            try {
                PlayableContent.verified(asset, tempFile);
            } catch (Exception e) {
                Log.e(TAG, "Rejected playable download", e);
                asset.rejectPlayable();
                tempFile.delete();
                markDownloadAsFailed(assetId);
                return false;
            }
        }

        boolean success = false;
        try {
            // Tries a rename first, which needs no second copy of the data, and copies only if the
            // rename fails. A copy error deletes the partly written destination.
            if (tempFile.renameTo(finalFile)) {
                Log.i(TAG, "Finalized asset " + assetId + " (via rename) to " + finalFile.getName());
                success = true;
            } else {
                Log.w(TAG, "Rename failed for asset " + assetId + ". Attempting copy.");
                copyFile(tempFile, finalFile);
                Log.i(TAG, "Finalized asset " + assetId + " (via copy) to " + finalFile.getName());
                success = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error copying temp file to final destination for " + assetId, e);
            finalFile.delete();
        } finally {
            if (!tempFile.delete()) {
                Log.w(TAG, "Failed to delete temp file after copy attempt: " + tempFile.getName());
            }
        }

        if (success) {
            downloadedAssets.put(assetId, finalFile.getAbsolutePath());
            pendingDownloads.remove(assetId);
            asset.setDownloaded(true);
            // Assets flagged at startup keep their earlier timestamp, so cleanupCache's age limits
            // count from the original download.
            if (!asset.isCachedAtStartup()) {
                asset.setLastDownloadTimestamp(System.currentTimeMillis());
            }
            // Persisted so the downloaded state and timestamp survive a restart.
            saveMetadata();
            updateAvailableAdOrder();
            // Notifies right away rather than through checkAndNotifyDownloadsComplete, so
            // listeners hear about each finished file even while others are pending.
            notifyLoadedAssetsIfChanged();
            return true;
        } else {
            Log.e(TAG, "Failed to finalize asset " + assetId + " using both rename and copy.");
            pendingDownloads.remove(assetId);
            checkAndNotifyDownloadsComplete();
            return false;
        }
    }

    /**
     * Refreshes the rotation list first, so files removed since the last call are not offered. It
     * then picks by show-count weight rather than by currentAdIndex.
     */
    public synchronized AdAsset getNextAvailableAd() {
        updateAvailableAdOrder();

        if (availableAdOrder.isEmpty()) {
            Log.w(TAG, "getNextAvailableAd: No ads available in order list.");
            return null;
        }

        // Repeats the rotation list's unnamed rule and also skips ids whose metadata has gone.
        List<AdAsset> unnamedAds = new ArrayList<>();
        for (String adId : availableAdOrder) {
            AdAsset ad = assetMetadata.get(adId);
            if (ad != null && (ad.getName() == null || ad.getName().trim().isEmpty())) {
                unnamedAds.add(ad);
            }
        }

        if (unnamedAds.isEmpty()) {
            Log.w(TAG, "No suitable ads found in rotation (all might be named ads)");
            return null;
        }

        // Can still return null when every unnamed candidate is outside its active window.
        return selectWeightedRandomAd(unnamedAds);
    }

    /**
     * Reads the list as left by the last rebuild, without refreshing it, so it can say true for an
     * ad whose file has since been removed.
     */
    public synchronized boolean hasNextAvailableAd() {
        boolean hasNext = !availableAdOrder.isEmpty();
        Log.d(TAG, "hasNextAvailableAd() -> " + hasNext);
        return hasNext;
    }

    /**
     * Removes only the file and download state. The metadata stays, so a later updateAssetList can
     * queue the ad again.
     */
    public synchronized void markAdAsUnavailable(String assetId) {
        Log.w(TAG, "Marking ad as unavailable (removing file/download state): " + assetId);
        removeAssetFile(assetId);
        updateAvailableAdOrder();
    }

    /**
     * Counts ads, not bytes: downloaded, active, non-named assets against the configured maximum.
     * With a maximum of 5, five such files mean full; named and inactive files never count.
     */
    public synchronized boolean isCacheFull() {
        AdConfiguration config = AdConfiguration.getInstance(context);
        int maxCacheSize = config.getMaxCacheSize();

        int nonNamedAdCount = 0;
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null && asset.isActiveNow() && !asset.isNamedAd()) {
                nonNamedAdCount++;
            }
        }

        boolean isFull = nonNamedAdCount >= maxCacheSize;
        Log.d(TAG, "Cache status: " + nonNamedAdCount + "/" + maxCacheSize + " non-named ads" + (isFull ? " (FULL)" : ""));
        return isFull;
    }

    /**
     * Blocks new unnamed downloads until every cached active non-named ad has been shown at least
     * the configured minimum. With a minimum of 3, show counts of 4 and 2 give false; an empty
     * cache gives true.
     */
    public synchronized boolean canDownloadNewAds() {
        AdConfiguration config = AdConfiguration.getInstance(context);
        int minimumShowCount = config.getMinimumShowBeforeNew();

        List<AdAsset> nonNamedAdsInCache = new ArrayList<>();
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null && asset.isActiveNow() && !asset.isNamedAd()) {
                nonNamedAdsInCache.add(asset);
            }
        }

        if (nonNamedAdsInCache.isEmpty()) {
            Log.d(TAG, "No non-named ads cached, allowing new downloads");
            return true;
        }

        for (AdAsset asset : nonNamedAdsInCache) {
            if (asset.getShowCount() < minimumShowCount) {
                Log.d(TAG, "Ad " + asset.getId() + " has only " + asset.getShowCount() +
                      " shows, need " + minimumShowCount + ". Blocking new downloads.");
                return false;
            }
        }

        Log.d(TAG, "All " + nonNamedAdsInCache.size() + " non-named ads meet minimum show requirement (" +
              minimumShowCount + "). Allowing new downloads.");
        return true;
    }

    /**
     * Deletes downloaded non-named ads whose show count has reached the configured limit, removing
     * their metadata too. Named ads are never removed by this rule.
     */
    public synchronized void performShowCountBasedCleanup() {
        AdConfiguration config = AdConfiguration.getInstance(context);
        int maxShowBeforeDelete = config.getMaxShowBeforeDelete();

        List<AdAsset> adsToRemove = new ArrayList<>();

        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null && !asset.isNamedAd() && asset.getShowCount() >= maxShowBeforeDelete) {
                adsToRemove.add(asset);
                Log.i(TAG, "Ad " + asset.getId() + " reached max show count (" + asset.getShowCount() +
                      "/" + maxShowBeforeDelete + "), marking for deletion");
            }
        }

        // Removal happens after the scan, so removeAsset, which also rebuilds the rotation list,
        // does not run while downloadedAssets is being iterated.
        for (AdAsset asset : adsToRemove) {
            removeAsset(asset.getId());
            Log.i(TAG, "Deleted ad " + asset.getId() + " due to show count limit");
        }

        if (!adsToRemove.isEmpty()) {
            Log.i(TAG, "Show count cleanup removed " + adsToRemove.size() + " ads");
            notifyLoadedAssetsIfChanged();
        }
    }

    /**
     * Deletes everything directly in the folder, including the metadata file and temp files. It
     * sends no notification, and the remembered notified ids are left as they were.
     */
    public synchronized void clearCache() {
        Log.w(TAG, "Clearing entire BellaRen cache.");

        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.e(TAG, "Failed to delete cache file: " + file.getAbsolutePath());
                }
            }
        }

        assetMetadata.clear();
        downloadedAssets.clear();
        availableAdOrder.clear();
        pendingDownloads.clear();
        currentAdIndex.set(0);

        Log.i(TAG, "Cache cleared completely.");
    }

    /**
     * Deletes only tracked files and marks every metadata entry as not downloaded. The save keeps
     * the entries, so ads can be fetched again later.
     */
    public synchronized void clearDownloadedFilesKeepMetadata() {
        Log.w(TAG, "Clearing downloaded BellaRen files (keeping metadata).");

        List<String> pathsToDelete = new ArrayList<>(downloadedAssets.values());
        for (String path : pathsToDelete) {
            if (path == null) continue;
            File file = new File(path);
            // The metadata file is never tracked as an asset, so this check only guards against a
            // path that somehow equals it.
            if (file.equals(metadataFile)) continue;
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "Failed to delete cached file: " + file.getAbsolutePath());
                }
            }
        }

        downloadedAssets.clear();
        availableAdOrder.clear();
        pendingDownloads.clear();
        currentAdIndex.set(0);

        for (AdAsset asset : assetMetadata.values()) {
            asset.setDownloaded(false);
        }

        saveMetadata();
        Log.i(TAG, "Downloaded files cleared; " + assetMetadata.size() + " metadata entries preserved.");
    }

    /**
     * Acts only when nothing is pending. After rebuilding the rotation list it notifies only if at
     * least one unnamed downloaded ad exists, so a cache of named ads alone sends nothing from
     * here.
     */
    public synchronized void checkAndNotifyDownloadsComplete() {
        if (pendingDownloads.isEmpty()) {
            // Update available ad order first
            updateAvailableAdOrder();

            // Only attempt to notify if there are actually assets available
            if (!availableAdOrder.isEmpty()) {
                notifyLoadedAssetsIfChanged();
            }
        }
    }

    /**
     * Returns the path only for an existing, non-empty regular file. A stale entry is dropped and
     * null returned; the metadata stays, and the rotation list is not rebuilt here.
     */
    public synchronized String getLocalPathForAsset(String assetId) {
        String path = downloadedAssets.get(assetId);
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                return path;
            } else {
                Log.w(TAG, "Path found for " + assetId + " but file missing/invalid! Path: " + path + ". Removing from cache state.");
                removeAssetFile(assetId);
                return null;
            }
        } else {
            Log.d(TAG, "getLocalPathForAsset: No path found in map for ID: " + assetId);
        }
        return null;
    }

    /**
     * Clears the pending mark and deletes temp files named "donkey_<id>_*.tmp", then runs the
     * completion check, so one failure does not hold back notification for the others.
     */
    public synchronized void markDownloadAsFailed(String assetId) {
        Log.w(TAG, "Marking download as failed for asset: " + assetId);
        if (pendingDownloads.remove(assetId) != null) {
            Log.d(TAG, "Removed asset " + assetId + " from pending downloads due to failure.");
        }

         File[] tempFiles = cacheDir.listFiles((dir, name) ->
            name.startsWith("donkey_" + assetId + "_") && name.endsWith(TEMP_SUFFIX)
        );
        if (tempFiles != null) {
            for (File tempFile : tempFiles) {
                Log.w(TAG, "Deleting leftover temp file on download failure: " + tempFile.getName());
                tempFile.delete();
            }
        }

        checkAndNotifyDownloadsComplete();
    }

    /**
     * True once one ad counts as valid under getDownloadedValidAdCount's rules.
     */
    public synchronized boolean hasMinimumCachedAds() {
        return getDownloadedValidAdCount() >= 1;
    }

    /**
     * The list holds the same AdAsset objects stored in assetMetadata, so changing them changes
     * the cached state; the constructor's startup flag depends on this. Ids without metadata are
     * skipped.
     */
    public synchronized List<AdAsset> getLoadedAssets(boolean includeOnlyNamedAssets) {
        List<AdAsset> result = new ArrayList<>();
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null) {
                if (!includeOnlyNamedAssets ||
                    (asset.getName() != null && !asset.getName().trim().isEmpty())) {
                    result.add(asset);
                }
            }
        }
        return result;
    }

    /**
     * Picks among downloaded assets with this exact name, weighted toward lower show counts.
     * Returns null when none is downloaded or all matches are outside their active window.
     */
    public synchronized AdAsset getNamedAd(String adName) {
        if (adName == null || adName.trim().isEmpty()) {
            Log.w(TAG, "getNamedAd called with null or empty name");
            return null;
        }

        List<AdAsset> matchingAds = new ArrayList<>();
        for (AdAsset asset : assetMetadata.values()) {
            String name = asset.getName();
            if (name != null && !name.trim().isEmpty() && adName.equals(name)) {
                if (downloadedAssets.containsKey(asset.getId())) {
                    matchingAds.add(asset);
                }
            }
        }

        if (matchingAds.isEmpty()) {
            return null;
        }

        AdAsset selectedAd = selectWeightedRandomAd(matchingAds);
        if (selectedAd != null) {
            Log.d(TAG, "Selected named ad: " + adName + " (ID: " + selectedAd.getId() +
                  ") with show count: " + selectedAd.getShowCount());
        }
        return selectedAd;
    }

    /**
     * Considers active assets with this name whether downloaded or not, so a caller can learn the
     * id and URL and then start an on-demand download.
     */
    public synchronized AdAsset getNamedAdMetadata(String adName) {
        if (adName == null || adName.trim().isEmpty()) {
            Log.w(TAG, "getNamedAdMetadata called with null or empty name");
            return null;
        }

        List<AdAsset> matchingAds = new ArrayList<>();
        for (AdAsset asset : assetMetadata.values()) {
            String name = asset.getName();
            if (asset.isActiveNow() && name != null && !name.trim().isEmpty() && adName.equals(name)) {
                matchingAds.add(asset);
            }
        }

        if (matchingAds.isEmpty()) {
            Log.d(TAG, "No metadata found for named ad: " + adName);
            return null;
        }

        AdAsset selectedAd = selectWeightedRandomAd(matchingAds);
        if (selectedAd != null) {
            Log.d(TAG, "Found metadata for named ad: " + adName + " (ID: " + selectedAd.getId() +
                  ") downloaded: " + selectedAd.isDownloaded());
        }
        return selectedAd;
    }

    /**
     * Because getNamedAd filters out inactive ads, this is false when every downloaded match is
     * outside its window, even though files exist.
     */
    public synchronized boolean hasNamedAd(String adName) {
        if (adName == null || adName.trim().isEmpty()) {
            Log.w(TAG, "hasNamedAd called with null or empty name");
            return false;
        }
        return getNamedAd(adName) != null;
    }

    /**
     * Right after construction the remembered id set is empty, so this sends the startup cache
     * unless cleanupCache already reported the same set. It is not synchronized, but the work
     * happens in the synchronized getLoadedAssets.
     */
    public void notifyStartupCachedAssets() {
        notifyLoadedAssetsIfChanged();
    }

    /**
     * Merges a server fetch into the cache. It keeps counts for files already held, decides which
     * ads get a file now and which stay metadata only, removes named ads the server no longer
     * lists, marks the chosen ones pending and returns them.
     */
    public synchronized List<AdAsset> updateAssetList(List<AdAsset> fetchedAssets) {
        Log.d(TAG, "Updating asset list. Fetch count: " + fetchedAssets.size());

        // Runs first, so ads that reached the show limit are deleted before their counts could be
        // carried into the fetched records.
        performShowCountBasedCleanup();

        Set<String> assetIdsFromServer = new HashSet<>();
        Map<String, AdAsset> metadataToStore = new HashMap<>();
        List<AdAsset> assetsToDownload = new ArrayList<>();
        List<AdAsset> forcedPreloadAssets = new ArrayList<>();

        for (AdAsset asset : fetchedAssets) {
            // Entries without an id or URL are dropped. They neither refresh metadata nor protect
            // a named ad from the removal step below.
            if (asset == null || asset.getId() == null || asset.getId().isEmpty()
                    || asset.getUrl() == null || asset.getUrl().isEmpty()) {
                Log.w(TAG, "Skipping invalid asset data received from fetch: " + asset);
                continue;
            }

            // Inactive playables are skipped before their id is recorded. A named playable outside
            // its window is therefore removed below, along with its file.
            if (asset.isPlayable() && !asset.isActiveNow()) {
                continue;
            }

            String id = asset.getId();

            assetIdsFromServer.add(id);

                // A file that is still present and non-empty keeps its download state. The fetched
                // object then replaces the stored one, carrying over the timestamp, the startup
                // flag and the counters.
                if (downloadedAssets.containsKey(id)) {
                String existingPath = downloadedAssets.get(id);
                File existingFile = new File(existingPath);
                if (existingFile.exists() && existingFile.length() > 0) {
                    AdAsset existingMetadata = assetMetadata.get(id);
                        if (existingMetadata != null) {
                            asset.setLastDownloadTimestamp(existingMetadata.getLastDownloadTimestamp());
                            asset.setCachedAtStartup(existingMetadata.isCachedAtStartup());
                            asset.setDownloaded(true);

                            // Counters are copied by repeating increments, which adds the stored
                            // totals to whatever the fetched object already holds. For example, a
                            // fetched count of 0 and a stored 4 give 4.
                            for (int i = 0; i < existingMetadata.getShowCount(); i++) {
                                asset.incrementShowCount();
                            }
                            for (int i = 0; i < existingMetadata.getClickCounter(); i++) {
                                asset.incrementClickCounter();
                            }
                            Log.i(TAG, "Asset " + id + " already cached, preserving metadata (shown: " +
                                  asset.getShowCount() + ", clicked: " + asset.getClickCounter() + ")");
                        }
                        metadataToStore.put(id, asset);
                } else {
                    // A tracked file that has gone is forgotten, and the ad goes through the same
                    // named or unnamed rules as a new one.
                    Log.w(TAG, "Asset " + id + " marked as downloaded but file is missing or empty, will re-download");
                        downloadedAssets.remove(id);
                        asset.setDownloaded(false);

                        if (asset.isNamedAd()) {
                            if (asset.isPreload()) {
                                Log.i(TAG, "\u2b07\ufe0f PRELOAD: Named ad '" + asset.getName() + "' (id: " + id + ") flagged preload - force pre-download");
                                forcedPreloadAssets.add(asset);
                            } else {
                                Log.i(TAG, "\ud83d\udccc LAZY LOADING: Named ad '" + asset.getName() + "' (id: " + id + ") stored as metadata only - will download on first show");
                            }
                            metadataToStore.put(id, asset);
                        } else {
                            // These two checks look only at files already finalized, so ads queued
                            // earlier in this loop do not count toward them. A skipped ad here
                            // keeps whatever metadata was stored before.
                            if (!canDownloadNewAds()) {
                                Log.i(TAG, "Skipping download of non-named ad " + id + " due to minimum show count requirement");
                                continue;
                            }
                            if (isCacheFull()) {
                                Log.i(TAG, "Skipping download of non-named ad " + id + " due to cache size limit");
                            } else {
                                 assetsToDownload.add(asset);
                                 metadataToStore.put(id, asset);
                             }
                         }
                 }
             } else {
                 // Named ads always get their metadata stored. Only those flagged preload are
                 // queued; the rest wait for an on-demand download.
                 if (asset.isNamedAd()) {
                        if (asset.isPreload()) {
                            Log.i(TAG, "\u2b07\ufe0f PRELOAD: Named ad '" + asset.getName() + "' (id: " + id + ") flagged preload - force pre-download");
                            asset.setDownloaded(false);
                            forcedPreloadAssets.add(asset);
                        } else {
                            Log.i(TAG, "\ud83d\udccc LAZY LOADING: Named ad '" + asset.getName() + "' (id: " + id + ") stored as metadata only - will download on first show");
                            asset.setDownloaded(false);
                        }
                        metadataToStore.put(id, asset);
                 } else {
                     // A new unnamed ad blocked by either check gets no metadata at all, so it can
                     // be offered again by a later fetch.
                     if (!canDownloadNewAds()) {
                         Log.i(TAG, "Skipping download of non-named ad " + id + " due to minimum show count requirement");
                         continue;
                     }
                     if (isCacheFull()) {
                         Log.i(TAG, "Skipping download of non-named ad " + id + " due to cache size limit");
                     } else {
                        Log.d(TAG, "Asset " + id + " not cached, will be downloaded (regular ad)");
                        assetsToDownload.add(asset);
                        metadataToStore.put(id, asset);
                     }
                 }
            }
        }

        // Merged, not replaced: ids missing from this fetch keep their old entries, unless removed
        // below.
        assetMetadata.putAll(metadataToStore);

        List<String> namedAdsToRemove = new ArrayList<>();
        // Skipped when no valid id arrived, so an empty or wholly invalid fetch never wipes named
        // ads. Unnamed ads absent from the fetch are kept either way.
        if (!assetIdsFromServer.isEmpty()) {
            for (Map.Entry<String, AdAsset> entry : assetMetadata.entrySet()) {
                if (entry.getValue() != null && entry.getValue().isNamedAd() &&
                    !assetIdsFromServer.contains(entry.getKey())) {
                    namedAdsToRemove.add(entry.getKey());
                }
            }
        }

        for (String namedAdId : namedAdsToRemove) {
            Log.i(TAG, "Named ad " + namedAdId + " (" + assetMetadata.get(namedAdId).getName() +
                  ") no longer sent by the server, removing");
            removeAsset(namedAdId);
        }

        // Saved after the merge and the removals, so the file matches the map before any download
        // starts.
        saveMetadata();

        AdConfiguration config = AdConfiguration.getInstance(context);
        int maxShowBeforeDelete = config.getMaxShowBeforeDelete();
        // Uses the same rule as getDownloadedValidAdCount: downloaded, active, non-named, and
        // below the show limit.
        int downloadedValidAdsCount = 0;
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null && asset.isActiveNow() && !asset.isNamedAd() && asset.getShowCount() < maxShowBeforeDelete) {
                downloadedValidAdsCount++;
            }
        }

        Log.d(TAG, "\ud83d\udcca LAZY LOADING CHECK: Currently " + downloadedValidAdsCount + " downloaded valid ads");

        // With at least one usable cached ad, every queued unnamed download is dropped. Those ads
        // stay metadata only, and getAnyAdForDisplay can still pick them as not downloaded.
        if (downloadedValidAdsCount >= 1) {
            int queuedAdsCount = assetsToDownload.size();
            assetsToDownload.clear();
            Log.i(TAG, "\ud83d\udccc LAZY LOADING: Have " + downloadedValidAdsCount + " cached ads. " +
                  queuedAdsCount + " additional ads will be lazy-loaded on demand");
        } else {
            // With none cached, only the first queued ad is kept. For example, a queue of a, b, c
            // becomes just a.
            if (!assetsToDownload.isEmpty()) {
                AdAsset firstToDownload = assetsToDownload.get(0);
                assetsToDownload.clear();
                assetsToDownload.add(firstToDownload);
                Log.i(TAG, "\u26a0\ufe0f LAZY LOADING: No cached ads! Downloading one ad (" + firstToDownload.getId() +
                      ") for offline use. Rest will be lazy-loaded.");
            }
        }

        // Preload ads are appended after the trimming above, so the lazy rules never cut them. The
        // id check keeps any ad from being queued twice.
        for (AdAsset preloadAsset : forcedPreloadAssets) {
            boolean alreadyQueued = false;
            for (AdAsset queued : assetsToDownload) {
                if (queued.getId() != null && queued.getId().equals(preloadAsset.getId())) {
                    alreadyQueued = true;
                    break;
                }
            }
            if (!alreadyQueued) {
                assetsToDownload.add(preloadAsset);
            }
        }
        if (!forcedPreloadAssets.isEmpty()) {
            Log.i(TAG, "\u2b07\ufe0f PRELOAD: " + forcedPreloadAssets.size() + " preload asset(s) force-queued for download");
        }

        // Each returned id is marked pending. The completion check then waits until
        // finalizeDownloadedAsset or markDownloadAsFailed clears it.
        for (AdAsset asset : assetsToDownload) {
             if (asset.getId() != null && !asset.getId().isEmpty()) {
                pendingDownloads.put(asset.getId(), true);
             }
        }

        updateAvailableAdOrder();
        notifyLoadedAssetsIfChanged();

        Log.d(TAG, "\ud83d\udccb updateAssetList finished. " + assetsToDownload.size() + " assets will be downloaded now, rest lazy-loaded on demand");
        // The caller downloads these; until each is finalized, it counts as pending.
        return assetsToDownload;
    }

    /**
     * Compares ids as a set, so order and counter changes never trigger a notification. It also
     * records the new set when it differs. For example, a last set of {a, b} and a current list of
     * b, a gives false, while {a} gives true.
     */
    private boolean shouldNotifyStateChange(List<AdAsset> currentAssets) {
        Set<String> currentAssetIds = new HashSet<>();
        for (AdAsset asset : currentAssets) {
            currentAssetIds.add(asset.getId());
        }

        if (!currentAssetIds.equals(lastNotifiedAssetIds)) {
            lastNotifiedAssetIds.clear();
            lastNotifiedAssetIds.addAll(currentAssetIds);
            return true;
        }
        return false;
    }

    /**
     * An empty list is never sent and leaves the remembered set as it was. So losing every ad and
     * then regaining the same ids sends nothing new.
     */
    private void notifyLoadedAssetsIfChanged() {
        List<AdAsset> currentAssets = getLoadedAssets(false);

        // Only notify if we have assets and they're different from what we last notified
        if (!currentAssets.isEmpty() && shouldNotifyStateChange(currentAssets)) {
            DonkeyAdSdk.notifyAdsLoaded(currentAssets);
        }
    }

    /**
     * Sums only the files tracked in downloadedAssets. Temp files, the metadata file and untracked
     * leftovers are not counted.
     */
    private long getCacheSizeBytes() {
        long totalSize = 0;

        for (String assetId : downloadedAssets.keySet()) {
            String path = downloadedAssets.get(assetId);
            if (path != null) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    totalSize += file.length();
                }
            }
        }

        return totalSize;
    }

    /**
     * Returns 0 for an untracked id or a missing file. This is why findLargestEligibleAsset never
     * picks such an asset.
     */
    private long getAssetFileSize(String assetId) {
        String path = downloadedAssets.get(assetId);
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                return file.length();
            }
        }
        return 0;
    }

    /**
     * Applies three rules at startup: age expiry, with named ads kept longer; a cap on unnamed
     * files; and a size cap that removes at most one file per run. Candidates are tracked ids with
     * metadata, sorted oldest download first.
     */
    private synchronized void cleanupCache() {
        if (downloadedAssets.isEmpty()) {
            Log.d(TAG, "Cleanup requested but no downloaded assets to clean.");
            return;
        }

        Set<String> idsBeforeCleanup = new HashSet<>(downloadedAssets.keySet());
        long now = System.currentTimeMillis();
        List<AdAsset> cachedAssets = new ArrayList<>();
        int removedCount = 0;
        int unnamedCount = 0;

        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null) {
                cachedAssets.add(asset);
                if (asset.getName() == null || asset.getName().trim().isEmpty()) {
                    unnamedCount++;
                }
            }
        }

        // Oldest downloads first
        Collections.sort(cachedAssets, (first, second) ->
                Long.compare(first.getLastDownloadTimestamp(), second.getLastDownloadTimestamp()));

        // Age counts from getLastDownloadTimestamp. For example, an unnamed file downloaded 50
        // hours ago is past the 48-hour limit, while a named one is kept until it is more than 7
        // days old.
        List<AdAsset> assetsToRemove = new ArrayList<>();
        for (AdAsset asset : cachedAssets) {
            long age = now - asset.getLastDownloadTimestamp();
            if (asset.getName() != null && !asset.getName().trim().isEmpty()) {
                if (age > NAMED_ASSET_EXPIRY_MS) {
                    Log.i(TAG, "Named asset " + asset.getId() + " (" + asset.getName() + ") expired after " +
                          age / DateUtils.DAY_IN_MILLIS + " days");
                    assetsToRemove.add(asset);
                }
            } else if (age > UNNAMED_ASSET_EXPIRY_MS) {
                Log.i(TAG, "Unnamed asset " + asset.getId() + " expired after " + age / DateUtils.HOUR_IN_MILLIS + " hours");
                assetsToRemove.add(asset);
            }
        }

        // With 12 unnamed files and none expired, this walk adds the two oldest. Files already
        // marked for expiry are skipped, and only newly added ones lower the count.
        if (unnamedCount > MAX_UNNAMED_ASSET_COUNT) {
            Log.i(TAG, "Too many unnamed assets (" + unnamedCount + "). Will remove oldest to get to " + MAX_UNNAMED_ASSET_COUNT);
            for (AdAsset asset : cachedAssets) {
                if (unnamedCount <= MAX_UNNAMED_ASSET_COUNT) {
                    break;
                }
                if (!assetsToRemove.contains(asset) && (asset.getName() == null || asset.getName().trim().isEmpty())) {
                    assetsToRemove.add(asset);
                    unnamedCount--;
                }
            }
        }

        // The size is measured before any removal, and a single largest eligible file is added.
        // The cache can stay over the limit until the next run.
        long cacheSize = getCacheSizeBytes();
        if (cacheSize > MAX_CACHE_SIZE_BYTES) {
            Log.i(TAG, "Cache size (" + cacheSize / 1024 / 1024 +
                  "MB) exceeds limit (150MB). Looking for largest eligible asset to remove.");
            AdAsset largestAsset = findLargestEligibleAsset(cachedAssets, assetsToRemove, now);
            if (largestAsset != null) {
                assetsToRemove.add(largestAsset);
            }
        }

        // removeAsset always drops the metadata, but the counter grows only when the file deletion
        // did not fail.
        for (AdAsset asset : assetsToRemove) {
            if (removeAsset(asset.getId())) {
                removedCount++;
                Log.i(TAG, "Removed " + (asset.getName() != null ? "named asset: " + asset.getName() : "unnamed asset") +
                      " (ID: " + asset.getId() + ")");
            }
        }

        if (removedCount > 0) {
            Log.i(TAG, "Cache cleanup removed " + removedCount + " assets. New cache size: " +
                  getCacheSizeBytes() / 1024 / 1024 + "MB");
            updateAvailableAdOrder();
            // Sends a notification only if the set of tracked ids actually changed.
            if (!downloadedAssets.keySet().equals(idsBeforeCleanup)) {
                notifyLoadedAssetsIfChanged();
            }
        } else {
            Log.d(TAG, "Cache cleanup ran but no assets needed removal");
        }
    }

    /**
     * Picks the largest unnamed file that is not already marked, is at least five minutes old and
     * is not the newest download. It returns null if none is bigger than 0 bytes. On equal sizes,
     * the older one, seen first, is kept.
     */
    private AdAsset findLargestEligibleAsset(List<AdAsset> cachedAssets, List<AdAsset> assetsToRemove, long now) {
        long largestSize = 0;
        AdAsset largestAsset = null;
        long newestTimestamp = 0;
        String newestAssetId = null;

        // The most recently downloaded asset is never chosen
        for (AdAsset asset : cachedAssets) {
            if (!assetsToRemove.contains(asset)) {
                long timestamp = asset.getLastDownloadTimestamp();
                if (timestamp > newestTimestamp) {
                    newestAssetId = asset.getId();
                    newestTimestamp = timestamp;
                }
            }
        }

        // The newest download is found among every unmarked asset, named ones included, so the
        // excluded id may belong to a named ad. In that case no unnamed file is spared by this
        // rule.
        for (AdAsset asset : cachedAssets) {
            if (!assetsToRemove.contains(asset) && (asset.getName() == null || asset.getName().trim().isEmpty())
                    && !asset.getId().equals(newestAssetId)
                    && now - asset.getLastDownloadTimestamp() >= MINIMUM_AGE_FOR_SIZE_CLEANUP_MS) {
                long size = getAssetFileSize(asset.getId());
                if (size > largestSize) {
                    largestAsset = asset;
                    largestSize = size;
                }
            }
        }

        if (largestAsset != null) {
            long ageMinutes = (now - largestAsset.getLastDownloadTimestamp()) / DateUtils.MINUTE_IN_MILLIS;
            Log.i(TAG, "Selected largest eligible asset for removal: " + largestAsset.getId() + " Size: " +
                  largestSize / 1024 / 1024 + "MB Age: " + ageMinutes + " minutes");
            return largestAsset;
        }

        Log.d(TAG, "No eligible assets found for size-based cleanup");
        return null;
    }

    /**
     * Removes both the metadata and the file for each listed id. Blank ids and ids unknown to both
     * maps are skipped.
     */
    public synchronized void removeAssetsFromServerInstruction(List<String> assetIds) {
        if (assetIds == null || assetIds.isEmpty()) {
            Log.d(TAG, "removeAssetsFromServerInstruction: No assets to remove");
            return;
        }

        Log.i(TAG, "Server instructed to remove " + assetIds.size() + " cached ads: " + assetIds);

        int removedCount = 0;
        for (String assetId : assetIds) {
            if (assetId == null || assetId.trim().isEmpty()) {
                continue;
            }

            // An id with metadata but no file still counts and is removed. Its metadata-only entry
            // would otherwise stay offered by getAnyAdForDisplay.
            boolean wasAvailable = downloadedAssets.containsKey(assetId) || assetMetadata.containsKey(assetId);
            if (!wasAvailable) {
                Log.d(TAG, "Asset " + assetId + " not found in cache (already removed or never cached)");
                continue;
            }

            Log.i(TAG, "Removing asset " + assetId + " per server instruction");

            if (removeAsset(assetId)) {
                removedCount++;
            }
        }

        // Saves and notifies only when at least one removal reported success, meaning no file
        // deletion failed.
        if (removedCount > 0) {
            saveMetadata();

            notifyLoadedAssetsIfChanged();

            Log.i(TAG, "Successfully removed " + removedCount + " assets per server instruction");
        }
    }

    /**
     * Gathers every playable id from the metadata, downloaded or not, and removes them through the
     * same path as a server instruction, so they are saved and notified the same way.
     */
    public synchronized void removePlayableAssets() {
        ArrayList<String> removalIds = new ArrayList<>();
        for (AdAsset asset : assetMetadata.values()) {
            if (asset.isPlayable()) removalIds.add(asset.getId());
        }
        removeAssetsFromServerInstruction(removalIds);
    }

    public synchronized boolean isMetadataEmpty() {
        return assetMetadata.isEmpty();
    }

    /**
     * Counts downloaded ads that are active, non-named, and below the configured show limit.
     * hasMinimumCachedAds and updateAssetList's lazy rule both depend on this rule.
     */
    public synchronized int getDownloadedValidAdCount() {
        AdConfiguration config = AdConfiguration.getInstance(context);
        int maxShowBeforeDelete = config.getMaxShowBeforeDelete();
        int count = 0;
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null && asset.isActiveNow() && !asset.isNamedAd() && asset.getShowCount() < maxShowBeforeDelete) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pairs the chosen ad with whether its file was present when it was chosen. If false, the file
     * must be fetched before display.
     */
    public static class AdDisplayInfo {
        public final AdAsset asset;
        public final boolean isDownloaded;

        public AdDisplayInfo(AdAsset asset, boolean isDownloaded) {
            this.asset = asset;
            this.isDownloaded = isDownloaded;
        }
    }

    /**
     * Candidates come from all metadata, not just files: active, non-named and under the show
     * limit. Downloaded ads are listed first, but the weighting ignores order except in the
     * rounding fallback, which takes the last one.
     */
    public synchronized AdDisplayInfo getAnyAdForDisplay() {
        AdConfiguration config = AdConfiguration.getInstance(context);
        int maxShowBeforeDelete = config.getMaxShowBeforeDelete();

        List<AdAsset> downloadedAds = new ArrayList<>();
        List<AdAsset> notDownloadedAds = new ArrayList<>();

        for (AdAsset asset : assetMetadata.values()) {
            if (asset.isActiveNow() && !asset.isNamedAd() && asset.getShowCount() < maxShowBeforeDelete) {
                if (downloadedAssets.containsKey(asset.getId())) {
                    downloadedAds.add(asset);
                } else {
                    notDownloadedAds.add(asset);
                }
            }
        }

        Log.d(TAG, "\ud83d\udcca LAZY LOAD STATUS: Downloaded ads: " + downloadedAds.size() +
              ", Not downloaded: " + notDownloadedAds.size());

        List<AdAsset> candidateAds = new ArrayList<>();
        candidateAds.addAll(downloadedAds);
        candidateAds.addAll(notDownloadedAds);

        if (candidateAds.isEmpty()) {
            Log.d(TAG, "\u274c No ads available for display");
            return null;
        }

        AdAsset selectedAsset = selectWeightedRandomAd(candidateAds);

        if (selectedAsset != null) {
            // Looked up again after selection, so the flag matches the map at the moment of
            // return.
            boolean isDownloaded = downloadedAssets.containsKey(selectedAsset.getId());
            Log.d(TAG, "\ud83c\udfaf Selected ad " + selectedAsset.getId() + " for display (showCount: " +
                  selectedAsset.getShowCount() + ", downloaded: " + isDownloaded + ")");
            return new AdDisplayInfo(selectedAsset, isDownloaded);
        }

        return null;
    }

    /**
     * Same filter as getAnyAdForDisplay, but only ads with a tracked file are considered, so the
     * result can be shown without the network.
     */
    public synchronized AdAsset getCachedAdForOffline() {
        AdConfiguration config = AdConfiguration.getInstance(context);
        int maxShowBeforeDelete = config.getMaxShowBeforeDelete();

        List<AdAsset> cachedAds = new ArrayList<>();
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null && asset.isActiveNow() && !asset.isNamedAd() &&
                asset.getShowCount() < maxShowBeforeDelete) {
                cachedAds.add(asset);
            }
        }

        if (cachedAds.isEmpty()) {
            Log.d(TAG, "\u274c OFFLINE: No cached ads available for offline display");
            return null;
        }

        AdAsset selectedAsset = selectWeightedRandomAd(cachedAds);

        if (selectedAsset != null) {
            Log.d(TAG, "\ud83d\udcf4 OFFLINE: Selected cached ad " + selectedAsset.getId() +
                  " (showCount: " + selectedAsset.getShowCount() + ")");
        }

        return selectedAsset;
    }

    /**
     * Ids of non-named ads from the metadata come first, then tracked files whose metadata is
     * missing or non-named. The LinkedHashSet removes duplicates while keeping first-seen order.
     */
    public synchronized List<String> getCachedCampaignAssetIds() {
        Set<String> ids = new LinkedHashSet<>();

        for (Map.Entry<String, AdAsset> entry : assetMetadata.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isNamedAd()) {
                ids.add(entry.getKey());
            }
        }

        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset == null || !asset.isNamedAd()) {
                ids.add(assetId);
            }
        }

        return new ArrayList<>(ids);
    }

    /**
     * Builds a JSON report of tracked files with their counts and timestamps. A name appears only
     * for named ads.
     */
    public synchronized String generateImpressionStatistics() {
        List<Map<String, Object>> cachedAds = new ArrayList<>();
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null) {
                Map<String, Object> adStats = new HashMap<>();
                adStats.put("id", asset.getId());
                adStats.put("showCount", asset.getShowCount());
                adStats.put("clickCount", asset.getClickCounter());
                adStats.put("isNamedAd", asset.isNamedAd());
                if (asset.isNamedAd()) {
                    adStats.put("name", asset.getName());
                }
                adStats.put("lastDownloadTimestamp", asset.getLastDownloadTimestamp());
                cachedAds.add(adStats);
            }
        }

        Map<String, Object> statistics = new HashMap<>();
        statistics.put("cachedAds", cachedAds);
        statistics.put("timestamp", System.currentTimeMillis());
        // Counts every tracked file, while the named and unnamed totals below skip ids without
        // metadata. For example, 5 files with one lacking metadata gives totalCachedCount 5 but
        // the two totals add up to 4.
        statistics.put("totalCachedCount", downloadedAssets.size());

        int namedAdCount = 0;
        int nonNamedAdCount = 0;
        for (String assetId : downloadedAssets.keySet()) {
            AdAsset asset = assetMetadata.get(assetId);
            if (asset != null) {
                if (asset.isNamedAd()) {
                    namedAdCount++;
                } else {
                    nonNamedAdCount++;
                }
            }
        }
        statistics.put("namedAdCount", namedAdCount);
        statistics.put("nonNamedAdCount", nonNamedAdCount);

        String json = gson.toJson(statistics);
        Log.d(TAG, "Generated impression statistics: " + json);
        return json;
    }
}
