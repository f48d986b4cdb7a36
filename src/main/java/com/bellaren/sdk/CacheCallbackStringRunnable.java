package com.bellaren.sdk;

/**
 * Runnable that notifies an OnDemandDownloadCallback with a local path, through
 * one of two CacheManager notifications chosen by kind.
 */
public final class CacheCallbackStringRunnable implements Runnable {
    public final int kind;
    public final CacheManager.OnDemandDownloadCallback callback;
    public final String localPath;

    public CacheCallbackStringRunnable(CacheManager.OnDemandDownloadCallback callback, String localPath, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.localPath = localPath;
    }

    @Override
    public final void run() {
        // Kind 0 reports success and any other value failure. The path is forwarded as given,
        // null included.
        switch (kind) {
            case 0:
                CacheManager.notifySuccess(callback, localPath);
                return;
            default:
                CacheManager.notifyFailure(callback, localPath);
                return;
        }
    }
}
