/*
 * Wraps one CacheManager notification for an OnDemandDownloadCallback in a Runnable so it can be
 * run later, for example on another thread. The kind, fixed at construction, picks which of six
 * notifications fires.
 */
package com.bellaren.sdk;

/**
 * Runnable that notifies an OnDemandDownloadCallback through one of several
 * CacheManager notifications, chosen by kind.
 */
public final class CacheCallbackRunnable implements Runnable {
    public final int kind;
    public final CacheManager.OnDemandDownloadCallback callback;

    public CacheCallbackRunnable(CacheManager.OnDemandDownloadCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CacheManager.notifyCachedResult(callback);
                return;
            case 1:
                CacheManager.notifyMissingAsset(callback);
                return;
            case 2:
                CacheManager.notifyEmptyUrl(callback);
                return;
            case 3:
                CacheManager.notifyDownloadError(callback);
                return;
            case 4:
                CacheManager.notifyDirectoryError(callback);
                return;
            // Any kind outside 0 to 4, negative values included, falls through to the not-ready
            // notification.
            default:
                CacheManager.notifyNotReady(callback);
                return;
        }
    }
}
