package com.bellaren.sdk;

import com.bellaren.sdk.model.AdAsset;

import java.io.File;

/**
 * Runnable for performing an on-demand download of an asset into a target file,
 * reporting the result to the provided callback.
 */
public final class CacheDownloadRunnable implements Runnable {
    public final int kind;
    public final CacheManager manager;
    public final AdAsset asset;
    public final File targetFile;
    public final CacheManager.OnDemandDownloadCallback callback;

    public CacheDownloadRunnable(CacheManager manager, AdAsset asset, File targetFile,
                                 CacheManager.OnDemandDownloadCallback callback, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.asset = asset;
        this.targetFile = targetFile;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 0 runs the regular download and any other value the named-ad download. All arguments
        // are the ones captured at construction, so later changes by the caller are not seen.
        switch (kind) {
            case 0:
                CacheManager.runDownload(manager, asset, targetFile, callback);
                return;
            default:
                CacheManager.runNamedAdDownload(manager, asset, targetFile, callback);
                return;
        }
    }
}
